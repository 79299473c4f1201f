/*
 * Runs a voice dialog that takes a KakaoTalk message body by speech, reads it back and hands it to
 * KakaoTalk only after a spoken confirmation. Each input goes through hear(), which moves phase
 * from dictating to confirming to executing, or to idle on cancel. Each Say effect gets an id from
 * nextId, and speechFinished() must be called with that id to get the Listen or End effect that
 * follows.
 */
package com.galnoza.premier.core

class KakaoConversation(
    private val clock: () -> Long,
    private val nextId: () -> Long,
) {
    var phase: VoicePhase = VoicePhase.DICTATING_KAKAO
        private set
    private var body = ""
    private var prompt = ""
    private var confirmationTime = 0L
    /**
     * The latest Say still awaiting speechFinished; hear() clears it, so a finish report for
     * speech that new input has replaced yields nothing.
     */
    private var spoken: VoiceEffect.Say? = null

    fun start(): List<VoiceEffect> = say(
        "카카오톡 내용을 말로 작성할게요. 받는 사람 선택과 최종 전송은 카카오톡에서 직접 해 주세요. " +
            "내용을 200자 이내로 말씀해 주세요. 취소를 내용으로 쓰려면 내용은 취소라고 말씀하세요."
    )

    fun hear(raw: String): List<VoiceEffect> {
        if (phase == VoicePhase.EXECUTING || phase == VoicePhase.IDLE) return emptyList()
        spoken = null
        val utterance = raw.trim()
        val command = KoreanCommands.compact(utterance)
        // The "내용은 " prefix lets the user dictate text that would otherwise match a command, such
        // as a cancel word; it works only while dictating.
        if (phase == VoicePhase.DICTATING_KAKAO && utterance.startsWith("내용은 ")) {
            return dictate(utterance.removePrefix("내용은 ").trim())
        }
        // && binds tighter than ||, so cancel words work in any active phase, while the "보내지마"
        // phrase cancels only during confirmation.
        if (command in cancellations || phase == VoicePhase.CONFIRMING_KAKAO && command.contains("보내지마")) {
            body = ""
            phase = VoicePhase.IDLE
            return say("카톡 작성을 취소했어요. 카카오톡에 전달하지 않았어요.", false)
        }
        if (command in repeatInput) return say(prompt)
        if (command in editCommands) return recognitionMiss()
        if (phase == VoicePhase.DICTATING_KAKAO) {
            if (command in confirmations) return say("카카오톡에 전달할 내용을 먼저 말씀해 주세요.")
            return dictate(utterance)
        }
        if (command !in confirmations) return recognitionMiss()
        // Confirmations arriving more than 90 seconds after the read-back discard the draft:
        // confirmed at 1_000 ms and heard at 92_000 ms gives 91_000 > 90_000.
        if (clock() - confirmationTime > 90_000L) return recognitionMiss()
        // The body is copied, then cleared before OpenKakao is returned, so the draft can't be
        // handed over a second time.
        val fixedBody = body
        body = ""
        phase = VoicePhase.EXECUTING
        return listOf(VoiceEffect.OpenKakao(fixedBody))
    }

    fun recognitionMiss(): List<VoiceEffect> {
        body = ""
        phase = VoicePhase.DICTATING_KAKAO
        return say("이전 카톡 초안을 지웠어요. 새 내용을 다시 말씀해 주세요. 아직 보내지 않았어요.")
    }

    fun speechFinished(id: Long): List<VoiceEffect> {
        val item = spoken ?: return emptyList()
        if (item.id != id) return emptyList()
        spoken = null
        // Listen is requested only if the Say asked for it and the dialog is still active; a
        // cancel or hand-off ends the session instead.
        return listOf(if (item.listenAfter && phase != VoicePhase.IDLE && phase != VoicePhase.EXECUTING) VoiceEffect.Listen else VoiceEffect.End)
    }

    private fun dictate(text: String): List<VoiceEffect> {
        // Any failed dictation drops the previous draft and returns to dictating.
        if (text.isBlank() || text.length > 200) {
            body = ""
            phase = VoicePhase.DICTATING_KAKAO
            return say("빈 내용이나 200자가 넘는 내용은 전달할 수 없어요. 짧게 다시 말씀해 주세요.")
        }
        body = text
        phase = VoicePhase.CONFIRMING_KAKAO
        confirmationTime = clock()
        return say(
            "카톡 내용은, $body . 맞으면 카톡으로 넘겨줘, 고치려면 내용 다시, " +
                "멈추려면 취소해라고 말씀하세요. 다음 카카오톡 화면에서 받는 사람을 직접 선택하고 전송해 주세요."
        )
    }

    /**
     * Records the text as prompt, so the repeat commands can speak it again.
     */
    private fun say(text: String, listen: Boolean = true): List<VoiceEffect> {
        prompt = text
        val effect = VoiceEffect.Say(nextId(), text, listen)
        spoken = effect
        return listOf(effect)
    }

    private companion object {
        val confirmations = setOf("카톡으로넘겨줘", "카카오톡으로넘겨줘", "넘겨줘", "네", "예", "응", "보내줘", "보내주세요")
        val cancellations = setOf("그만", "그만해", "그만해줘", "취소", "취소해", "취소해줘", "취소해주세요", "아니", "아니요", "멈춰", "멈춰줘")
        val editCommands = setOf("내용다시", "내용수정", "처음부터", "다시시작")
        val repeatInput = setOf("다시", "다시말해줘", "다시들려줘")
    }
}
