/*
 * Lists the ways a model import can fail. Each value holds the guidance text that
 * ModelImportException uses as its message.
 */
package com.galnoza.premier.device

enum class ModelImportProblem(val guidance: String) {
    NAME("파일 이름을 확인할 수 없어요. 휴대폰의 파일 앱에 저장한 모델을 다시 선택해 주세요."),
    KEYWORD_TYPE("호출 모델은 .ppn 파일이어야 해요. Android용 왕눈아 모델을 선택해 주세요."),
    LANGUAGE_TYPE("한국어 모델은 .pv 파일이어야 해요. 호출 엔진과 호환되는 한국어 모델을 선택해 주세요."),
    EMPTY("빈 파일이에요. 모델을 다시 내려받아 선택해 주세요."),
    TOO_LARGE("40MB보다 큰 파일은 가져올 수 없어요. 압축 파일이 아닌 모델 파일을 선택해 주세요."),
    CANCELLED("가져오기를 중단했어요. 기존 모델은 그대로예요."),
    READ_OR_SAVE("파일을 읽거나 저장하지 못했어요. 파일 접근과 저장 공간을 확인해 주세요. 기존 모델은 그대로예요."),
}
