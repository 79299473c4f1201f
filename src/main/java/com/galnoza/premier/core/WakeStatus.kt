/*
 * Each constant carries a Korean label string. WakeReadiness.check yields only the first five, so
 * LISTENING, RECOVERING, PAUSED and FAILED come from elsewhere.
 */
package com.galnoza.premier.core

enum class WakeStatus(val label: String) {
    DISABLED("음성 호출이 꺼져 있어요"),
    MICROPHONE_REQUIRED("마이크 허용이 필요해요"),
    KEY_MISSING("호출 엔진 설정이 필요해요"),
    MODEL_MISSING("왕눈아 호출 모델이 필요해요"),
    CONFIGURED("호출 엔진을 시작할 수 있어요"),
    LISTENING("왕눈아 하고 불러주세요"),
    RECOVERING("호출용 마이크를 다시 연결하고 있어요"),
    PAUSED("대화 중에는 호출 감지를 쉬어요"),
    FAILED("음성 호출을 시작하지 못했어요");

    /**
     * Only LISTENING and RECOVERING give true, while PAUSED and every other constant give false.
     */
    val ownsWakeSession: Boolean get() = this == LISTENING || this == RECOVERING
}
