/*
 * Outcomes of an SMS attempt, each with Korean guidance text. Only SENT reports a confirmed send,
 * and even its text says this does not mean delivery.
 */
package com.galnoza.premier.core

enum class SmsOutcome(val guidance: String) {
    SENT("휴대폰에서 문자 발송 성공을 확인했어요. 상대방에게 도착했거나 읽었다는 뜻은 아니에요."),
    FAILED("휴대폰에서 문자 발송 실패를 알려왔어요. 자동으로 다시 보내지 않아요."),
    UNKNOWN("문자 발송 결과를 확인하지 못했어요. 이미 전송됐을 수 있으니 문자 앱에서 확인한 뒤 다시 요청해 주세요. 자동으로 다시 보내지 않아요."),
    NOT_ALLOWED("문자를 보내지 않았어요. 기본 어시스턴트, 문자 권한, 잠금과 기본 문자 SIM을 확인해 주세요."),
    TOO_LONG("문자를 보내지 않았어요. 한 번에 보낼 수 있는 짧은 내용으로 다시 요청해 주세요."),
}
