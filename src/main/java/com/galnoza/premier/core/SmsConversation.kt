/*
 * Runs a spoken SMS-writing dialogue as a state machine: each call takes recognized speech or a
 * platform callback and returns VoiceEffect values for the caller to carry out. The phase moves
 * from REQUEST through SELECTING (when several contacts match), DICTATING_SMS and CONFIRMING_SMS,
 * then to EXECUTING and finally IDLE. start resolves the recipient, and hear routes every
 * utterance by phase. result closes a send whose id matches actionId, and speechFinished decides
 * whether to listen again once the prompt last returned by say has been spoken. In practice mode
 * nothing is sent.
 */
package com.galnoza.premier.core

/**
 * nextId feeds both prompt ids and send-action ids, so the two share one sequence; clock drives
 * the confirmation deadline.
 */
class SmsConversation(
    private val contacts: List<Contact>,
    private val clock: () -> Long,
    private val practice: Boolean = false,
    private val nextId: () -> Long,
) {
    /**
     * While IDLE or EXECUTING, hear ignores all input.
     */
    var phase: VoicePhase = VoicePhase.REQUEST
        private set

    private var recipient: Contact? = null
    private var candidates: List<Contact> = emptyList()
    private var body = ""
    /**
     * Set by the add-content command so the next dictation joins the draft with a space; reset
     * once a body is accepted or rejected.
     */
    private var appending = false
    private var actionId: Long? = null
    /**
     * Prompt still awaiting its speech-finished callback; it is cleared on new input, so a late
     * callback for an older prompt yields nothing.
     */
    private var spoken: VoiceEffect.Say? = null
    private var lastPrompt = "문자 받을 분의 이름을 말씀해 주세요."
    private var confirmationTime = 0L

    /**
     * Clears recipient and any pending action, then matches query against the compacted names and
     * aliases of callable contacts, dropping matches that share a dial number. With preserveBody
     * the existing draft survives, so choose goes straight to confirmation.
     */
    fun start(query: String, preserveBody: Boolean = false): List<VoiceEffect> {
        recipient = null
        actionId = null
        appending = false
        phase = VoicePhase.REQUEST
        if (!preserveBody) body = ""

        candidates = contacts.filter { contact ->
            contact.isCallable && (contact.aliases + contact.name).any { KoreanCommands.compact(it) == query }
        }.distinctBy { it.dialNumber }
        // Two or three matches are read out 1-based, e.g. [A, B] gives "1번 A, 끝자리 … 2번 B, …". Four
        // or more are discarded and the phase stays REQUEST.
        return when (candidates.size) {
            0 -> say("문자 받을 분의 번호를 찾지 못했어요. 등록된 이름이나 별칭을 말씀해 주세요.")
            1 -> choose(candidates.single())
            in 2..3 -> {
                phase = VoicePhase.SELECTING
                val choices = candidates.mapIndexed { index, contact ->
                    "${index + 1}번 ${contact.name}, 끝자리 ${contact.lastDigits}."
                }.joinToString(" ")
                say("$choices 몇 번째 분인가요?")
            }
            else -> {
                candidates = emptyList()
                say("같은 이름의 번호가 많아요. 더 구체적인 이름이나 별칭을 말씀해 주세요.")
            }
        }
    }

    fun hear(text: String, capabilities: CapabilitySnapshot): List<VoiceEffect> {
        if (phase == VoicePhase.IDLE || phase == VoicePhase.EXECUTING) return emptyList()
        // Losing any capability aborts the whole draft rather than pausing it.
        if (!capabilities.unlocked || !capabilities.canSendSms || !capabilities.canReadContacts) {
            clear()
            phase = VoicePhase.IDLE
            return say(SmsOutcome.NOT_ALLOWED.guidance, listen = false)
        }
        spoken = null
        val trimmed = text.trim()
        val normalized = KoreanCommands.compact(trimmed)
        // The prefix is checked before the cancel words, so saying the prefix followed by a cancel
        // word dictates that word as the body instead of cancelling.
        if (phase == VoicePhase.DICTATING_SMS && trimmed.startsWith("내용은 ")) {
            return dictate(trimmed.removePrefix("내용은 ").trim())
        }
        // The don't-send phrase cancels only outside dictation, so it can still appear in message
        // text.
        if (normalized in setOf("취소", "취소해", "취소해줘", "그만", "그만해", "멈춰", "아니", "아니요") || (phase != VoicePhase.DICTATING_SMS && normalized.contains("보내지마"))) {
            clear()
            phase = VoicePhase.IDLE
            return say("문자 작성을 취소했어요. 보내지 않았어요.", listen = false)
        }
        if (normalized in setOf("다시", "다시말해줘", "다시말해", "다시들려줘")) {
            return say(lastPrompt)
        }
        if (normalized in setOf("처음부터", "처음부터다시", "다시시작", "다시시작해줘")) {
            clear()
            return if (practice) {
                phase = VoicePhase.IDLE
                listOf(VoiceEffect.StartPractice)
            } else {
                say("문자를 처음부터 작성할게요. 받을 분의 이름을 말씀해 주세요.")
            }
        }
        if (normalized in setOf("도움말", "도와줘", "사용방법", "뭘할수있어")) {
            clear()
            return say(
                "짧은 문자를 작성할 수 있어요. 내용 다시, 내용 추가, 내용에서 일곱 시를 여덟 시로 바꿔줘로 수정할 수 있어요. 아니 작은딸로 상대를 바꾸고, 내용을 들은 뒤 보내줘로 확인해요. 취소해로 멈출 수 있어요. 문자 받을 분의 이름을 말씀해 주세요.",
            )
        }
        // A bare send word is refused here so it never becomes the body by accident.
        if (phase == VoicePhase.DICTATING_SMS) {
            if (normalized in sendWords) {
                return say("보낼 내용을 먼저 말씀해 주세요. 보내줘를 내용으로 쓰려면 내용은 보내줘라고 말씀하세요.")
            }
            return dictate(trimmed)
        }
        if (phase == VoicePhase.CONFIRMING_SMS) {
            if (normalized in sendWords) {
                // The confirmation expires after 90 seconds.
                if (clock() - confirmationTime > 90_000) {
                    clear()
                    return say("확인 시간이 지났어요. 문자 받을 분부터 다시 말씀해 주세요.")
                }
                val target = recipient ?: return recognitionMiss()
                if (practice) {
                    clear()
                    phase = VoicePhase.IDLE
                    return say("문자 연습을 마쳤어요. 실제 문자는 보내지 않았어요. 다시 하려면 홈의 전화·문자 연습 시작을 이용해 주세요. 음성 호출은 꺼져 있어요.", listen = false)
                }
                // Recipient and body are copied into the effect before being cleared; actionId
                // stays set so result can match the outcome.
                val text = body
                val id = nextId()
                actionId = id
                phase = VoicePhase.EXECUTING
                recipient = null
                candidates = emptyList()
                body = ""
                return listOf(VoiceEffect.SendSms(id, target, text))
            }
            if (normalized in setOf("네", "예", "응", "그래")) {
                return say("문자 내용이 맞으면 보내줘라고 말씀해 주세요. 내용을 바꾸려면 내용 다시라고 말씀해 주세요.")
            }
            if (normalized in setOf("내용다시", "내용수정", "내용다시말할게")) {
                body = ""
                appending = false
                phase = VoicePhase.DICTATING_SMS
                return say("새 내용을 70자 이내로 말씀해 주세요.")
            }
            if (normalized == "내용추가") {
                appending = true
                phase = VoicePhase.DICTATING_SMS
                return say("덧붙일 내용을 말씀해 주세요. 전체 70자 이내로 작성해요.")
            }
            // Example: "내용에서 일곱 시를 여덟 시로 바꿔줘" yields source "일곱 시" and target "여덟 시".
            val replacement = Regex("^내용에서 (.+?)(?:을|를) (.+?)(?:으로|로) 바꿔(?:줘|주세요)?$").matchEntire(trimmed)
            if (replacement != null) {
                val source = replacement.groupValues[1]
                val target = replacement.groupValues[2]
                val first = body.indexOf(source)
                // The search from first + 1 finds a second occurrence: body "11시" with source "1"
                // hits at 0 and at 1, so the draft is wiped instead of guessing which one to
                // change.
                if (first < 0 || body.indexOf(source, startIndex = first + 1) >= 0) {
                    body = ""
                    phase = VoicePhase.DICTATING_SMS
                    return say("바꿀 곳을 하나로 찾지 못했어요. 잘못 고치지 않도록 새 내용을 전부 말씀해 주세요.")
                }
                // The edited body goes through setBody, so the 70-character limit is checked
                // again.
                return setBody(body.replaceRange(first, first + source.length, target))
            }
        }
        // Global commands are parsed only after the phase-specific replies above have had their
        // chance.
        val command = KoreanCommands.parse(trimmed)
        when (command) {
            Command.Practice -> {
                clear()
                phase = VoicePhase.IDLE
                return listOf(VoiceEffect.StartPractice)
            }
            Command.Ai -> {
                if (practice) return say("사용 연습에서는 AI로 연결하지 않아요. 문자 연습을 계속하거나 취소해라고 말씀해 주세요.")
                clear()
                phase = VoicePhase.IDLE
                return listOf(VoiceEffect.StartAi)
            }
            is Command.Correct -> return start(command.recipient, preserveBody = true)
            is Command.Message -> return start(command.recipient, preserveBody = false)
            else -> Unit
        }
        // A last-digits reply must match exactly one candidate; otherwise singleOrNull gives null
        // and the user is asked again.
        if (phase == VoicePhase.SELECTING) {
            val selected = when (normalized) {
                "1", "1번", "첫째", "첫번째" -> candidates.getOrNull(0)
                "2", "2번", "둘째", "두번째" -> candidates.getOrNull(1)
                "3", "3번", "셋째", "세번째" -> candidates.getOrNull(2)
                else -> candidates.filter { normalized == "끝자리${it.lastDigits}" }.singleOrNull()
            }
            if (selected != null) return choose(selected)
            return say("첫 번째, 두 번째처럼 말씀해 주세요. 취소하셔도 돼요.")
        }
        if (phase == VoicePhase.REQUEST) return start(normalized)
        // Only CONFIRMING_SMS reaches this point, so an unrecognized confirmation reply discards
        // the draft but keeps the recipient.
        body = ""
        appending = false
        phase = VoicePhase.DICTATING_SMS
        return say("확인을 정확히 듣지 못했어요. 보내지 않았어요. 새 내용을 다시 말씀해 주세요.")
    }

    /**
     * clear returns the phase to REQUEST, so the next utterance is taken as a recipient name.
     */
    fun recognitionMiss(): List<VoiceEffect> {
        clear()
        return say("잘 듣지 못했어요. 이전 문자 초안은 지웠어요. 받을 분의 이름부터 다시 말씀해 주세요.")
    }

    /**
     * A stale or duplicate outcome, or one arriving outside EXECUTING, is ignored.
     */
    fun result(id: Long, outcome: SmsOutcome): List<VoiceEffect> {
        if (phase != VoicePhase.EXECUTING || id != actionId) return emptyList()
        clear()
        phase = VoicePhase.IDLE
        return say(outcome.guidance, listen = false)
    }

    fun speechFinished(id: Long): List<VoiceEffect> {
        val current = spoken ?: return emptyList()
        if (current.id != id) return emptyList()
        spoken = null
        // Listen is issued only if the prompt asked for it and the dialogue is still active.
        return listOf(if (current.listenAfter && phase != VoicePhase.IDLE && phase != VoicePhase.EXECUTING) VoiceEffect.Listen else VoiceEffect.End)
    }

    /**
     * An existing draft, kept by a recipient correction, skips dictation and goes straight to
     * confirmation.
     */
    private fun choose(contact: Contact): List<VoiceEffect> {
        recipient = contact
        candidates = emptyList()
        if (body.isNotEmpty()) return confirm()
        phase = VoicePhase.DICTATING_SMS
        return say("${contact.name}님, 끝자리 ${contact.lastDigits}로 보낼 내용을 70자 이내로 말씀해 주세요. 취소 같은 단어를 내용으로 쓰려면 내용은이라고 먼저 말씀하세요.")
    }

    private fun dictate(value: String): List<VoiceEffect> {
        // Example: draft "늦어요" with appending set and value "미안" gives "늦어요 미안".
        val next = if (appending && body.isNotEmpty()) "$body $value" else value
        return setBody(next)
    }

    private fun setBody(value: String): List<VoiceEffect> {
        // length counts UTF-16 units, so characters outside the basic plane use two of the 70.
        if (value.isBlank() || value.length > 70) {
            body = ""
            appending = false
            phase = VoicePhase.DICTATING_SMS
            return say("내용은 비어 있지 않은 70자 이내여야 해요. 이모지는 더 길게 셀 수 있어요. 짧게 다시 말씀해 주세요.")
        }
        body = value
        appending = false
        return confirm()
    }

    private fun confirm(): List<VoiceEffect> {
        val target = recipient ?: return recognitionMiss()
        phase = VoicePhase.CONFIRMING_SMS
        // Every confirmation prompt restarts the 90-second window, including one produced by an
        // edit.
        confirmationTime = clock()
        val practiceWarning = if (practice) "문자 연습이에요. 실제로 전송하지 않아요." else "요금이 발생할 수 있어요."
        return say("${target.name}님, 끝자리 ${target.lastDigits}. 문자 내용은, $body . $practiceWarning 맞으면 보내줘, 바꾸려면 내용 다시, 멈추려면 취소해라고 말씀해 주세요.")
    }

    /**
     * Every prompt is recorded here, so the repeat command and speechFinished both see it.
     */
    private fun say(text: String, listen: Boolean = true): List<VoiceEffect> {
        lastPrompt = text
        return VoiceEffect.Say(nextId(), text, listen).also { spoken = it }.let(::listOf)
    }

    private fun clear() {
        // Resets to REQUEST, not IDLE; callers that end the dialogue set IDLE afterwards.
        recipient = null; candidates = emptyList(); body = ""; appending = false; actionId = null; spoken = null; phase = VoicePhase.REQUEST
    }

    private companion object {
        /**
         * Stored in compacted form because they are compared against the normalized utterance.
         */
        val sendWords = setOf("보내", "보내줘", "보내주세요", "문자보내줘", "네보내줘", "응보내줘")
    }
}
