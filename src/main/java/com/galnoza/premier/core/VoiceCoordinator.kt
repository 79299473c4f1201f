/*
 * Turns recognized speech into lists of VoiceEffect values (speak, listen, load contacts, place a
 * call, ask an AI, open Kakao, end) for a host to carry out. The host calls wake first, then feeds
 * hear and recognitionMiss, and reports completions through speechFinished, actionResult,
 * smsResult and contactsLoaded. Each completion must carry an id issued from the shared sequence
 * counter, and a stale id yields an empty list. While an SmsConversation or KakaoConversation is
 * active, phase and most input go to it; otherwise callPhase drives the call flow from REQUEST
 * through SELECTING and CONFIRMING to EXECUTING. reset ends the session at IDLE, while
 * clearRequest only drops the pending call back to REQUEST.
 */
package com.galnoza.premier.core

/**
 * The clock is expected to return milliseconds, because confirm compares its difference with a
 * 90_000 timeout. localInfo supplies the time and battery answers.
 */
class VoiceCoordinator(
    contacts: List<Contact>? = null,
    val practice: Boolean = false,
    private val localInfo: (LocalInfoQuery) -> LocalInfoSnapshot = { LocalInfoSnapshot() },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Practice mode replaces the real contact list with one fixed practice contact, so lookups
    // never reach real contacts and findRecipient or beginSms can target that name directly.
    private val initialContacts = if (practice) {
        listOf(Contact("practice", "연습친구", "01000000000"))
    } else {
        contacts
    }
    // Null means contacts are not loaded yet, and the first lookup then goes through loadContacts.
    // wake and stop restore initialContacts, which drops any list stored by contactsLoaded.
    private var contacts: List<Contact>? = initialContacts
    private var callPhase = VoicePhase.IDLE
    var capabilities: CapabilitySnapshot = CapabilitySnapshot()
    private var recipient: Contact? = null
    private var candidates: List<Contact> = emptyList()
    private var actionId: Long? = null
    private var sms: SmsConversation? = null
    private var kakao: KakaoConversation? = null
    private var confirmationTime = 0L
    private var recognitionMisses = 0
    // A single counter for Say ids, contact-load ids, call ids and the id factories given to the
    // SMS and Kakao conversations, so ids stay unique within one coordinator.
    private var sequence = 0L
    // The last Say still awaiting speechFinished; only a matching id turns it into Listen or End.
    private var spoken: VoiceEffect.Say? = null
    private var contactRequest: ContactRequest? = null
    private var lastPrompt: String? = null
    private var expectingName = false
    // Starts equal to practice and becomes true once a call, message, correction, practice or
    // Kakao command is heard. Only wake lowers it again.
    var requiresUnlock: Boolean = practice
        private set

    // An active Kakao conversation wins over an SMS conversation, which wins over the call flow.
    val phase: VoicePhase get() = kakao?.phase ?: sms?.phase ?: callPhase

    fun wake(): List<VoiceEffect> {
        requiresUnlock = practice
        contacts = initialContacts
        reset()
        recognitionMisses = 0
        callPhase = VoicePhase.REQUEST
        return say(
            if (practice) {
                "지금은 사용 연습이에요. 실제 전화나 문자를 보내지 않고, 가상 연습친구와 진행해요. 짧은 준비 신호 뒤에 전화 연습, 또는 문자 연습이라고 말씀하세요. 듣는 차례에 취소해로 멈출 수 있어요."
            } else {
                "네, 말씀하세요. 궁금한 것을 바로 물어보세요. 전화나 문자는 이름과 함께 전화해 줘, 문자 보내줘라고 말씀해 주세요. 시간과 배터리도 알려드려요."
            },
        )
    }

    fun stop(): List<VoiceEffect> {
        reset()
        contacts = initialContacts
        return listOf(VoiceEffect.End)
    }

    // SMS and Kakao conversations track their own prompts. Here a finished prompt with an older
    // id, for example 4 after Say 5 was issued, returns an empty list.
    fun speechFinished(id: Long): List<VoiceEffect> {
        kakao?.let { return it.speechFinished(id) }
        sms?.let { return it.speechFinished(id) }
        val effect = spoken ?: return emptyList()
        if (effect.id != id) return emptyList()
        spoken = null
        return listOf(
            if (effect.listenAfter && phase !in setOf(VoicePhase.IDLE, VoicePhase.EXECUTING)) {
                VoiceEffect.Listen
            } else {
                VoiceEffect.End
            },
        )
    }

    fun hear(text: String): List<VoiceEffect> {
        // Speech while idle or while a call is in flight is ignored.
        if (phase == VoicePhase.IDLE || phase == VoicePhase.EXECUTING) return emptyList()
        val parsed = KoreanCommands.parse(text)
        // Actions that reach contacts, calls or messages always need an unlocked phone
        if (parsed is Command.Call || parsed is Command.Message || parsed is Command.Correct ||
            parsed == Command.Practice || parsed == Command.OpenKakao ||
            parsed == Command.ComposeKakao
        ) {
            requiresUnlock = true
        }
        // While locked, input passes only if allowWhileLocked is set and no sensitive command has
        // been heard. Example: locked with allowWhileLocked true, a time question passes; a later
        // call request sets requiresUnlock, so the session resets and ends.
        if (!capabilities.unlocked && (!capabilities.allowWhileLocked || requiresUnlock)) {
            reset()
            return say(
                "전화와 문자, 연락처는 휴대폰 잠금을 푼 뒤 이용해 주세요. 일반 질문은 다시 불러서 물어볼 수 있어요.",
                false,
            )
        }
        // After the lock gate, all input goes to an active Kakao conversation.
        kakao?.let { return it.hear(text) }
        // Kakao commands interrupt any flow except SMS dictation, where the words belong to the
        // message text.
        if (phase != VoicePhase.DICTATING_SMS &&
            parsed in setOf(Command.OpenKakao, Command.ComposeKakao)
        ) {
            return beginKakao(parsed)
        }
        // While waiting for contacts, only local-info and control commands are acted on; any other
        // speech is dropped.
        if (phase == VoicePhase.LOADING_CONTACTS && parsed !is Command.LocalInfo &&
            parsed !in setOf(
                Command.Cancel,
                Command.Help,
                Command.Restart,
                Command.Practice,
                Command.Ai,
            )
        ) {
            return emptyList()
        }
        // During an SMS exchange (but not dictation), a time or battery query ends the SMS,
        // because readLocalInfo resets.
        if (sms != null && phase != VoicePhase.DICTATING_SMS && parsed is Command.LocalInfo) {
            return readLocalInfo(parsed.query)
        }
        // A question heard while an SMS awaits confirmation abandons the SMS and goes to the AI
        // instead.
        if (!practice && phase == VoicePhase.CONFIRMING_SMS &&
            parsed is Command.Other &&
            informationQuestion(text)
        ) {
            val question = KoreanCommands.withoutWake(text)
            reset()
            return listOf(VoiceEffect.AskAi(question))
        }
        sms?.let { return it.hear(text, capabilities) }
        // Clearing spoken makes a late speechFinished for the previous prompt a no-op.
        spoken = null

        val practiceMatch = if (practice && parsed is Command.Other) {
            "^(전화|문자)연습(?:해줘|해주세요|시작|시작해줘|시작해주세요)?$".toRegex().matchEntire(parsed.value)
        } else {
            null
        }
        // Group 1 of the match picks a call practice or a message practice with the practice
        // contact.
        if (practiceMatch != null) {
            clearRequest()
            return if (practiceMatch.groupValues[1] == "전화") {
                findRecipient("연습친구")
            } else {
                beginSms("연습친구")
            }
        }
        when (parsed) {
            Command.Cancel -> {
                reset()
                return say("취소했어요.", false)
            }
            Command.Help -> {
                clearRequest()
                return say(
                    if (practice) {
                        "사용 연습 중이에요. 전화 연습, 또는 문자 연습이라고 말씀하세요. 가상 연습친구만 사용하며 실제 발신은 하지 않아요. 안내가 끝난 뒤 준비 신호가 오면 말씀하세요. 다시 말해 줘로 반복하고 취소해로 멈출 수 있어요."
                    } else {
                        "연락처에 있는 분께 전화하거나 짧은 문자를 보낼 수 있어요. 큰딸에게 전화해 줘, 또는 큰딸에게 문자 보내줘라고 말씀하세요. 궁금한 것도 바로 물어보세요. 답변 연결을 준비하면 답을 읽어드려요. 시간과 배터리는 연결 없이도 알려드려요. 사용 연습이라고 하면 실제 발신 없이 익힐 수 있어요. 상대를 바꾸려면 아니 작은딸, 반복은 다시 말해 줘, 재시작은 처음부터, 중단은 취소해라고 말씀하세요."
                    },
                )
            }
            Command.Practice -> {
                reset()
                return listOf(VoiceEffect.StartPractice)
            }
            Command.Ai -> {
                if (practice) {
                    clearRequest()
                    return say(
                        "사용 연습에서는 AI로 연결하지 않아요. 전화 연습 또는 문자 연습이라고 말씀해 주세요.",
                    )
                }
                reset()
                return listOf(VoiceEffect.StartAi)
            }
            Command.OpenKakao, Command.ComposeKakao -> return beginKakao(parsed)
            is Command.LocalInfo -> return readLocalInfo(parsed.query)
            Command.Restart -> {
                // expectingName survives the restart, so the guidance again asks for a name.
                val mode = expectingName
                clearRequest()
                expectingName = mode
                return say("처음부터 다시 할게요. ${requestGuidance()}")
            }
            Command.Repeat -> return say(lastPrompt ?: requestGuidance())
            Command.Confirm -> return confirm()
            is Command.Call -> return findRecipient(parsed.recipient)
            is Command.Message -> return beginSms(parsed.recipient)
            is Command.Correct -> return findRecipient(parsed.recipient)
            is Command.Other -> Unit
        }

        // In SELECTING, any unrecognized reply is treated as a choice among the candidates.
        if (phase == VoicePhase.SELECTING) return select(parsed.value)
        // Send or edit words with no SMS in progress only produce guidance.
        if (parsed.value in setOf(
                "보내",
                "보내줘",
                "보내주세요",
                "문자보내줘",
                "내용다시",
                "내용추가",
            )
        ) {
            clearRequest()
            return say(
                if (practice) requestGuidance() else
                    "보낼 문자가 없어요. 이름과 함께 문자 보내줘라고 말씀해 주세요.",
            )
        }
        // After being asked for a name, a bare reply that is not a question is treated as the
        // recipient.
        if (phase == VoicePhase.REQUEST && parsed.value.isNotEmpty() && expectingName && !informationQuestion(text)) {
            return findRecipient(parsed.value)
        }
        // Unrelated speech during call confirmation cancels the call and invites a new name or
        // question.
        if (!practice && phase == VoicePhase.CONFIRMING && !informationQuestion(text)) {
            clearRequest()
            expectingName = true
            return say("이전 전화 요청은 취소했어요. 상대를 바꾸려면 이름을, 다른 것이 궁금하면 질문을 말씀해 주세요.")
        }
        // Outside practice, any other non-blank text without the wake word is sent to the AI.
        if (!practice && KoreanCommands.withoutWake(text).isNotBlank()) {
            val question = KoreanCommands.withoutWake(text)
            reset()
            return listOf(VoiceEffect.AskAi(question))
        }
        clearRequest()
        return say(
            if (practice) {
                "지금은 전화·문자 연습 중이에요. ${requestGuidance()}"
            } else {
                "말씀을 듣지 못했어요. ${requestGuidance()}"
            },
        )
    }

    // Misses are counted from wake onward, not per prompt, so the third miss in a session ends it.
    // Loading and executing phases ignore misses.
    fun recognitionMiss(): List<VoiceEffect> {
        if (phase == VoicePhase.IDLE || phase == VoicePhase.EXECUTING ||
            phase == VoicePhase.LOADING_CONTACTS
        ) {
            return emptyList()
        }
        if (!capabilities.unlocked && (!capabilities.allowWhileLocked || requiresUnlock)) {
            reset()
            return say("휴대폰 잠금을 먼저 풀어 주세요.", false)
        }
        spoken = null
        recognitionMisses += 1
        if (recognitionMisses > 2) {
            reset()
            return say(
                "계속 잘 듣지 못해 이번 대화를 마칠게요. 조용한 곳에서 새 대화를 시작해 주세요.",
                false,
            )
        }
        // Practice mode always drops the current practice and returns to REQUEST.
        if (practice) {
            reset()
            callPhase = VoicePhase.REQUEST
            return say("잘 듣지 못했어요. 이전 연습 요청은 취소했어요. 짧은 준비 신호 뒤에 ${requestGuidance()}")
        }
        // The miss count rises before SMS or Kakao handle their own retry.
        sms?.let { return it.recognitionMiss() }
        kakao?.let { return it.recognitionMiss() }
        val keepName = expectingName
        clearRequest()
        expectingName = keepName
        return say(
            "잘 듣지 못했어요. 이전 요청은 취소했어요. 짧은 준비 신호 뒤에 ${requestGuidance()}",
        )
    }

    fun actionResult(id: Long, accepted: Boolean): List<VoiceEffect> {
        // Only the result for the current call id counts, and only while still EXECUTING.
        if (phase != VoicePhase.EXECUTING || id != actionId) return emptyList()
        reset()
        return say(
            if (accepted) {
                "전화 앱에 발신 요청을 전달했어요."
            } else {
                "전화 요청을 실행하지 못했어요. 권한과 잠금 상태를 확인해 주세요."
            },
            false,
        )
    }

    fun smsResult(id: Long, outcome: SmsOutcome): List<VoiceEffect> =
        sms?.result(id, outcome) ?: emptyList()

    // A reply for a superseded load is ignored. Lock and permissions are checked again because
    // they may have changed during the load.
    fun contactsLoaded(id: Long, values: List<Contact>?): List<VoiceEffect> {
        val request = contactRequest ?: return emptyList()
        if (phase != VoicePhase.LOADING_CONTACTS || request.id != id) return emptyList()
        clearRequest()
        if (!capabilities.unlocked) {
            reset()
            return say("휴대폰 잠금을 먼저 풀어 주세요.", false)
        }
        if (!capabilities.canReadContacts) {
            return say("연락처 허용이 해제되어 상대를 확인하지 않았어요. 시간이나 배터리는 계속 물어볼 수 있어요.")
        }
        if (values == null) {
            return say("연락처를 읽지 못했어요. 다시 요청하거나 시간, 배터리, 도움말을 이용할 수 있어요.")
        }
        contacts = values
        // On success the stored request resumes as a message or a call lookup with the original
        // query.
        return if (request.message) beginSms(request.query) else findRecipient(request.query)
    }

    // Loading clears spoken and lastPrompt, so no earlier prompt can be finished or repeated
    // meanwhile.
    private fun loadContacts(query: String, message: Boolean): List<VoiceEffect> {
        val requestId = sequence + 1
        sequence = requestId
        contactRequest = ContactRequest(requestId, query, message)
        callPhase = VoicePhase.LOADING_CONTACTS
        spoken = null
        lastPrompt = null
        return listOf(VoiceEffect.LoadContacts(requestId))
    }

    private fun readLocalInfo(query: LocalInfoQuery): List<VoiceEffect> {
        reset()
        callPhase = VoicePhase.REQUEST
        if (practice) {
            return say(
                "사용 연습에서는 실제 휴대폰 정보를 읽지 않아요. 전화 연습 또는 문자 연습이라고 말씀해 주세요.",
            )
        }
        // If the provider throws, an empty snapshot is passed to localInfoText.
        val info = try {
            localInfo(query)
        } catch (e: RuntimeException) {
            LocalInfoSnapshot()
        }
        return say(localInfoText(query, info))
    }

    private fun beginSms(query: String): List<VoiceEffect> {
        clearRequest()
        if (!capabilities.canReadContacts) {
            return say(
                "문자 받을 분을 찾으려면 연락처 허용이 필요해요. 도움말, 사용 연습, AI 대화는 계속 이용할 수 있어요.",
            )
        }
        if (!capabilities.canSendSms) {
            return say(
                "문자 준비가 필요해요. 상세 설정에서 기본 어시스턴트와 문자 권한, 기본 문자 SIM을 확인해 주세요. 전화 요청은 계속할 수 있어요.",
            )
        }
        val loaded = contacts
        if (loaded == null) return loadContacts(query, true)
        // The conversation shares this coordinator's sequence through the id factory, so its ids
        // cannot collide with Say or call ids.
        return SmsConversation(loaded, clock, practice) { sequence += 1; sequence }
            .also { sms = it }
            .start(query)
    }

    private fun beginKakao(command: Command): List<VoiceEffect> {
        reset()
        callPhase = VoicePhase.REQUEST
        if (practice) {
            return say(
                "사용 연습에서는 카카오톡을 열지 않아요. 전화 연습 또는 문자 연습이라고 말씀해 주세요.",
            )
        }
        // Opening Kakao puts phase into EXECUTING, so hear ignores further speech until wake or
        // stop.
        if (command == Command.OpenKakao) {
            callPhase = VoicePhase.EXECUTING
            return listOf(VoiceEffect.OpenKakao())
        }
        return KakaoConversation(clock) { sequence += 1; sequence }
            .also { kakao = it }
            .start()
    }

    private fun findRecipient(query: String): List<VoiceEffect> {
        clearRequest()
        expectingName = true
        if (!capabilities.canReadContacts) {
            return say(
                "전화할 분을 찾으려면 연락처 허용이 필요해요. 도움말, 사용 연습, AI 대화는 계속 이용할 수 있어요.",
            )
        }
        val loaded = contacts ?: return loadContacts(query, false)
        // A contact matches when its compacted name or any alias equals the query exactly, and
        // only callable contacts are kept.
        val hits = loaded.filter { contact ->
            (contact.aliases + contact.name).any {
                KoreanCommands.compact(it) == query
            }
        }.filter { it.isCallable }
        // Deduplicating by dial number counts one number saved under two entries as a single
        // candidate, which goes straight to confirmation.
        candidates = hits.distinctBy { it.dialNumber }
        return when (candidates.size) {
            0 -> say("그 이름의 전화번호를 찾지 못했어요. 연락처 이름이나 등록한 별칭을 다시 말씀해 주세요.")
            1 -> askConfirmation(candidates.single())
            else -> {
                callPhase = VoicePhase.SELECTING
                // More than three candidates cannot be chosen by position, since select knows only
                // three, so the request is dropped.
                if (candidates.size > 3) {
                    clearRequest()
                    return say("같은 이름의 번호가 많아요. 더 구체적인 이름이나 별칭으로 말씀해 주세요.")
                }
                val options = candidates.mapIndexed { index, contact ->
                    "${index + 1}번 ${contact.name}, 끝자리 ${contact.lastDigits}."
                }.joinToString(" ")
                say("$options 몇 번째 분인가요?")
            }
        }
    }

    private fun select(value: String): List<VoiceEffect> {
        val byNumber = when (value) {
            "1", "1번", "첫째", "첫번째" -> candidates.getOrNull(0)
            "2", "2번", "둘째", "두번째" -> candidates.getOrNull(1)
            "3", "3번", "셋째", "세번째" -> candidates.getOrNull(2)
            else -> null
        }
        // The alternative is a last-digits phrase; singleOrNull rejects it when two candidates
        // share the same last digits.
        val selected = byNumber ?: candidates.singleOrNull { value == "끝자리${it.lastDigits}" }
        if (selected != null) return askConfirmation(selected)
        return say("첫 번째, 두 번째처럼 말씀해 주세요. 취소하셔도 돼요.")
    }

    private fun askConfirmation(contact: Contact): List<VoiceEffect> {
        recipient = contact
        callPhase = VoicePhase.CONFIRMING
        confirmationTime = clock()
        return say(
            "${contact.name}님, 번호 끝자리 ${contact.lastDigits}로 전화할까요? 네, 또는 취소해라고 말씀해 주세요.",
        )
    }

    private fun confirm(): List<VoiceEffect> {
        val target = recipient
        if (phase != VoicePhase.CONFIRMING || target == null) {
            return say(
                if (practice) {
                    requestGuidance()
                } else {
                    "먼저 전화할 분의 이름을 말씀해 주세요."
                },
            )
        }
        // Example: confirmationTime 10_000 and a confirm at 100_001 give 90_001, which is over the
        // limit, so the request is dropped.
        if (clock() - confirmationTime > 90_000L) {
            clearRequest()
            return say("확인 시간이 지났어요. 전화할 분을 다시 말씀해 주세요.")
        }
        if (!capabilities.unlocked) {
            clearRequest()
            return say("휴대폰 잠금을 먼저 풀어 주세요. 잠금을 푼 뒤 다시 확인할게요.")
        }
        if (!capabilities.canCall) {
            clearRequest()
            return say("전화 권한이 필요해요. 초기 설정에서 허용한 뒤 다시 말씀해 주세요.")
        }
        if (!capabilities.canReadContacts) {
            clearRequest()
            return say("연락처 허용이 필요해요. 다시 허용한 뒤 상대를 확인해 주세요.")
        }
        if (!target.isCallable) {
            clearRequest()
            return say("이 번호로는 전화할 수 없어요.")
        }
        // Practice ends here after all the same checks, without placing a call.
        if (practice) {
            reset()
            return say(
                "전화 연습을 마쳤어요. 실제 전화는 걸지 않았어요. 다시 하려면 홈의 " +
                    "전화·문자 연습 시작을 이용해 주세요. 음성 호출은 꺼져 있어요.",
                listenAfter = false,
            )
        }
        // clearRequest is not used here because it would set REQUEST; the fresh actionId is what
        // actionResult must match.
        recipient = null
        candidates = emptyList()
        callPhase = VoicePhase.EXECUTING
        val id = sequence + 1
        sequence = id
        actionId = id
        return listOf(VoiceEffect.PlaceCall(id, target))
    }

    private fun informationQuestion(raw: String): Boolean {
        val withoutWake = KoreanCommands.withoutWake(raw)
        val compact = KoreanCommands.compact(withoutWake)
        // Replies starting with the content word are SMS edit commands, not questions.
        if (compact.startsWith("내용")) return false
        // A question is an ASCII or full-width question mark, a leading question or search prefix,
        // or one of the listed question endings in the compacted text.
        return withoutWake.contains('?') || withoutWake.contains('？') ||
            "^(질문은|검색은)(?:\\s+|\$)".toRegex().containsMatchIn(withoutWake) ||
            "(알려줘|알려주세요|어때|어때요|뭐야|뭐예요|뭐지|인가요|일까|얼마야|얼마예요)$"
                .toRegex().containsMatchIn(compact)
    }

    private fun requestGuidance(): String = when {
        practice -> "전화 연습해 줘, 또는 문자 연습해 줘라고 말씀해 주세요."
        expectingName -> "전화할 분의 이름을 말씀해 주세요."
        else -> "궁금한 것을 말씀해 주세요. 전화와 문자는 이름과 함께 요청해 주세요."
    }

    // Every prompt gets a new id and becomes both the awaited spoken effect and the text that
    // Repeat reads again.
    private fun say(text: String, listenAfter: Boolean = true): List<VoiceEffect> {
        val id = sequence + 1
        sequence = id
        return VoiceEffect.Say(id, text, listenAfter).also {
            spoken = it
            lastPrompt = text
        }.let(::listOf)
    }

    // Drops only the pending call request and returns the call flow to REQUEST, keeping any SMS or
    // Kakao conversation.
    private fun clearRequest() {
        recipient = null
        candidates = emptyList()
        actionId = null
        contactRequest = null
        expectingName = false
        callPhase = VoicePhase.REQUEST
    }

    // Ends the whole session: both sub-conversations, the request and the prompts are dropped, and
    // phase falls to IDLE.
    private fun reset() {
        sms = null
        kakao = null
        clearRequest()
        callPhase = VoicePhase.IDLE
        spoken = null
        lastPrompt = null
    }

    // message decides whether contactsLoaded resumes with beginSms or with findRecipient.
    private data class ContactRequest(
        val id: Long,
        val query: String,
        val message: Boolean,
    )
}
