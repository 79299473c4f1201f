/*
 * Drives the SMS and KakaoTalk dictation conversations with recognized phrases and compares the
 * effects they return. Both conversations read the clock through the `now` lambda and get effect
 * ids from the counter. Tests move `now` to cross the confirmation window. They use returned ids
 * to tell the current reply from stale ones. Each step is a hear, result or speechFinished call
 * whose Say text or effect list is checked.
 */
package com.galnoza.premier.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationsTest {
    /**
     * Milliseconds read by each conversation; raising it past 90_000 after a start at zero lapses
     * a pending confirmation.
     */
    private var now = 0L
    /**
     * Pre-incremented, so the first effect id is 1 and `send.id - 1` always names an earlier,
     * stale id.
     */
    private var ids = 0L
    private val daughter = Contact("1", "김영희", "010-1234-5678", setOf("큰딸"))
    private val son = Contact("2", "김철수", "010-2345-6789", setOf("작은아들"))
    /**
     * Only SMS sending is granted; the lock test copies it with the phone locked.
     */
    private val open = CapabilitySnapshot(canSendSms = true)

    private fun text(effects: List<VoiceEffect>) = (effects.single() as VoiceEffect.Say).text

    /**
     * Starts with the first contact's alias, so the conversation opens in the dictation phase.
     */
    private fun sms(): SmsConversation = SmsConversation(listOf(daughter, son), { now }) { ++ids }.also { it.start("큰딸") }

    @Test
    fun messageBodyIsDictatedWithinSeventyUnits() {
        val sms = sms()
        assertEquals(VoicePhase.DICTATING_SMS, sms.phase)
        assertTrue(text(sms.hear("보내줘", open)).startsWith("보낼 내용을 먼저 말씀해 주세요."))
        // The body prefix makes the cancel word part of the text rather than a cancel command.
        assertTrue(text(sms.hear("내용은 취소", open)).contains("문자 내용은, 취소 ."))
        sms.hear("내용 다시", open)
        assertTrue(text(sms.hear("가".repeat(70), open)).contains("문자 내용은, ${"가".repeat(70)} ."))
        sms.hear("내용 다시", open)
        // Sixty-nine syllables plus one emoji count as 71 UTF-16 units, one over the limit, while
        // exactly 70 syllables pass.
        assertTrue(text(sms.hear("가".repeat(69) + "😀", open)).startsWith("내용은 비어 있지 않은 70자 이내여야 해요."))
    }

    @Test
    fun bodyIsEditedByAppendingReplacingOnceAndCorrectingTheRecipient() {
        val sms = sms()
        sms.hear("일곱 시에 봐", open)
        sms.hear("내용 추가", open)
        assertTrue(text(sms.hear("늦지 마", open)).contains("문자 내용은, 일곱 시에 봐 늦지 마 ."))
        // The single occurrence of the first phrase is replaced inside the kept body.
        assertTrue(text(sms.hear("내용에서 일곱 시를 여덟 시로 바꿔줘", open)).contains("문자 내용은, 여덟 시에 봐 늦지 마 ."))
        // The correction changes the recipient and keeps the body.
        assertTrue(text(sms.hear("아니 작은아들", open)).startsWith("김철수님, 끝자리 6789. 문자 내용은, 여덟 시에 봐 늦지 마 ."))
        sms.hear("내용 다시", open)
        sms.hear("시 반 시", open)
        // The searched syllable occurs twice in the body, so nothing is replaced and dictation
        // continues.
        assertEquals("바꿀 곳을 하나로 찾지 못했어요. 잘못 고치지 않도록 새 내용을 전부 말씀해 주세요.", text(sms.hear("내용에서 시를 분으로 바꿔줘", open)))
        assertEquals(VoicePhase.DICTATING_SMS, sms.phase)
    }

    @Test
    fun onlySendWordsSendAndOnlyWithinNinetySeconds() {
        val sms = sms()
        sms.hear("늦어요", open)
        // A bare yes doesn't send; only a send phrase does.
        assertTrue(text(sms.hear("네", open)).startsWith("문자 내용이 맞으면 보내줘라고"))
        // 90_001 ms since the start at zero exceeds the 90-second window, so the draft is dropped
        // and the recipient is asked for again.
        now = 90_001
        assertEquals("확인 시간이 지났어요. 문자 받을 분부터 다시 말씀해 주세요.", text(sms.hear("보내줘", open)))
        sms.hear("큰딸", open)
        sms.hear("늦어요", open)
        val send = sms.hear("응 보내줘", open).single() as VoiceEffect.SendSms
        assertEquals(VoiceEffect.SendSms(send.id, daughter, "늦어요"), send)
        // Once SendSms is issued, a cancel yields nothing.
        assertEquals(emptyList<VoiceEffect>(), sms.hear("취소", open))
        // Only the result carrying the SendSms id is reported.
        assertEquals(emptyList<VoiceEffect>(), sms.result(send.id - 1, SmsOutcome.SENT))
        val report = sms.result(send.id, SmsOutcome.SENT).single() as VoiceEffect.Say
        assertEquals(SmsOutcome.SENT.guidance, report.text)
        assertEquals(listOf(VoiceEffect.End), sms.speechFinished(report.id))
    }

    @Test
    fun lostCapabilitiesAndStalePromptsStopTheMessage() {
        val sms = sms()
        val prompt = sms.hear("늦어요", open).single() as VoiceEffect.Say
        sms.hear("다시", open)
        // Asking to repeat replaced the prompt, so its finish is ignored.
        assertEquals(emptyList<VoiceEffect>(), sms.speechFinished(prompt.id))
        // With the phone locked, sending ends with the not-allowed guidance and the phase returns
        // to IDLE.
        assertEquals(SmsOutcome.NOT_ALLOWED.guidance, text(sms.hear("보내줘", open.copy(unlocked = false))))
        assertEquals(VoicePhase.IDLE, sms.phase)
        // In practice mode the send phrase yields a spoken notice and no SendSms effect.
        val practice = SmsConversation(listOf(daughter), { now }, practice = true) { ++ids }.also { it.start("큰딸") }
        practice.hear("늦어요", open)
        assertTrue(text(practice.hear("보내줘", open)).startsWith("문자 연습을 마쳤어요. 실제 문자는 보내지 않았어요."))
    }

    @Test
    fun kakaoDraftIsConfirmedBeforeItIsHandedOver() {
        val kakao = KakaoConversation({ now }) { ++ids }
        kakao.start()
        assertEquals("카카오톡에 전달할 내용을 먼저 말씀해 주세요.", text(kakao.hear("카톡으로 넘겨 줘")))
        // 201 characters is one over the KakaoTalk limit of 200.
        assertTrue(text(kakao.hear("가".repeat(201))).startsWith("빈 내용이나 200자가 넘는 내용은"))
        assertTrue(text(kakao.hear("내용은 보내지 마")).startsWith("카톡 내용은, 보내지 마 ."))
        now = 90_001
        // The draft is older than 90 seconds, so the hand-over request clears it instead of
        // opening KakaoTalk.
        assertTrue(text(kakao.hear("넘겨줘")).startsWith("이전 카톡 초안을 지웠어요."))
        kakao.hear("내일 보자")
        assertEquals(listOf(VoiceEffect.OpenKakao("내일 보자")), kakao.hear("카톡으로 넘겨줘"))
        // After OpenKakao, further words are ignored.
        assertEquals(emptyList<VoiceEffect>(), kakao.hear("취소"))
        val cancelled = KakaoConversation({ now }) { ++ids }.also { it.start(); it.hear("내일 보자") }
        val bye = cancelled.hear("보내지 마").single() as VoiceEffect.Say
        assertEquals("카톡 작성을 취소했어요. 카카오톡에 전달하지 않았어요.", bye.text)
        assertEquals(listOf(VoiceEffect.End), cancelled.speechFinished(bye.id))
    }
}
