/*
 * Setup steps, each with a Korean label for display. Declaration order fixes their ordinals.
 */
package com.galnoza.premier.core

enum class PreparationStep(val label: String) {
    MICROPHONE("마이크 허용하기"),
    CHECKING("음성 출력 확인 중"),
    VOICE_OUTPUT("한국어 음성 출력 준비하기"),
    RECOGNITION("음성 인식 준비하기"),
    CONTACTS("연락처 허용하기"),
    CALL_PERMISSION("전화 허용하기"),
    ASSISTANT("기본 어시스턴트 지정하기"),
    WAKE_ENGINE("호출 모델 준비하기"),
    TEST("음성 연결 시험하기"),
}
