/*
 * Runs one spoken AI question-and-answer session as a state machine. Callers report events such as
 * start, heard text, finished speech, fetch results, access changes, ticks and recognition misses,
 * and each call returns the effects to perform (Say, Listen, Fetch, Cancel, End). Say and Fetch
 * ids come from one increasing sequence. speechFinished and completed act only on the id of the
 * outstanding Say or Fetch, so late callbacks are dropped. Heard text is accepted only after a Say
 * that listens afterwards has finished and Listen was emitted.
 */
package com.galnoza.premier.core.ai

import com.galnoza.premier.core.Command
import com.galnoza.premier.core.KoreanCommands

/** Pure CHAT/SEARCH session state machine. */
class AiConversation(
    private val clock: () -> Long,
) {
    var phase: AiPhase = AiPhase.IDLE
        private set
    val reading: AiReading? get() = answer?.reading

    private var access = AiAccess()
    /**
     * The one outstanding fetch. Its id and mode are checked by completed and accessChanged.
     */
    private var pending: AiEffect.Fetch? = null
    /**
     * The Say whose speechFinished callback is still awaited.
     */
    private var spoken: AiEffect.Say? = null
    private var answer: AiAnswer? = null
    private var listening = false
    /**
     * Reset only in start, so misses add up over the whole session rather than per question.
     */
    private var recognitionMisses = 0
    private var lastWords = ""
    /**
     * Set from the clock when a fetch is issued and compared with it in completed and tick.
     */
    private var startedAt = 0L
    private var sequence = 0L

    fun start(access: AiAccess, initialQuery: String? = null): List<AiEffect> {
        // A second start during a session is ignored. Callers must stop or end first.
        if (phase != AiPhase.IDLE) return emptyList()
        clear(); recognitionMisses = 0; this.access = access
        // Access is checked before leaving IDLE. end speaks the reason without listening, which
        // leads to End.
        blocked()?.let { return end(it) }
        phase = AiPhase.ASKING
        val capability = if (access.availability == AiAvailability.CHAT_AND_SEARCH)
            "필요한 정보는 검색해서 알려드릴게요."
        else
            "일반 질문에 답해 드려요. 현재 연결에서는 실시간 검색은 사용할 수 없어요."
        // An initial query skips the greeting and goes straight to a request.
        return if (initialQuery != null) submit(initialQuery) else say(
            "네, 궁금한 것을 말씀해 주세요. $capability 멈추려면 그만이라고 말씀하세요.")
    }

    /** Applies new access; ends the session when it is now blocked or when a pending
     *  search has lost its search connection. */
    fun accessChanged(access: AiAccess): List<AiEffect> {
        // Stored before the IDLE check, so the latest access is kept even between sessions.
        this.access = access
        if (phase == AiPhase.IDLE) return emptyList()
        blocked()?.let { return end(it) }
        // A pending CHAT request survives losing search. Only a pending SEARCH is stopped.
        if (pending?.mode == AiMode.SEARCH &&
            access.availability != AiAvailability.CHAT_AND_SEARCH
        ) return end("검색 연결이 중단되어 요청을 멈췄어요.")
        return emptyList()
    }

    fun hear(text: String): List<AiEffect> {
        if (!listening || phase == AiPhase.IDLE || phase == AiPhase.WAITING) return emptyList()
        // One utterance is consumed per Listen. Further text is ignored until the next Say
        // finishes.
        listening = false
        blocked()?.let { return end(it) }
        val heard = KoreanCommands.withoutWake(text)
        // For example, "검색은 날씨" becomes a SEARCH for "날씨". "질문은" alone yields an empty query and
        // the did-not-hear prompt.
        Regex("^(질문은|검색은)(?:\\s+|$)(.*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(heard)?.let {
            return request(it.groupValues[2].trim(),
                if (it.groupValues[1] == "검색은") AiMode.SEARCH else AiMode.CHAT)
        }
        when (KoreanCommands.compact(heard)) {
            "그만", "멈춰", "취소", "그만해", "멈춰줘", "취소해",
            "그만해줘", "취소해줘" -> return end("AI 대화를 마쳤어요.")
            "다시", "다시말해줘", "다시들려줘" -> return say(answer?.words() ?: lastWords)
            "다음", "다음부분", "다음읽어줘" -> return move(1)
            "이전", "이전부분", "이전읽어줘" -> return move(-1)
            "출처", "출처알려줘", "출처읽어줘" -> return say(
                answer?.sourceWords() ?: "아직 읽을 답변과 출처가 없어요. 질문을 말씀해 주세요.")
            "새질문", "처음부터", "새질문할게" -> {
                // Drops the current answer so reading commands report that there is nothing to
                // read.
                answer = null; phase = AiPhase.ASKING
                return say("새 질문을 말씀해 주세요. 이전 대화는 함께 보내지 않아요.")
            }
            "보내", "보내줘", "보내주세요" -> return say(
                "궁금한 내용을 말씀해 주세요. 이 답변만으로 전화나 문자를 실행하지 않아요.")
            "사용방법", "도움말" -> return say(
                "궁금한 것을 바로 물어보세요. 답변을 들을 때 다음, 이전, 다시, 출처라고 해 주세요. " +
                "그만이라고 하면 대화를 마쳐요.")
        }
        // A bare yes only prompts for a question.
        when (KoreanCommands.compact(heard)) {
            "응", "네", "예" -> return say(
                "궁금한 내용을 말씀해 주세요. 이 답변만으로 전화나 문자를 실행하지 않아요.")
        }
        val parsed = KoreanCommands.parse(heard)
        // Call, message and local-info commands are redirected to the phone features instead of
        // being sent to the AI.
        if (parsed is Command.Call || parsed is Command.Message || parsed is Command.LocalInfo) {
            return say("이 요청은 왕눈이의 휴대폰 기능으로 확인해 주세요.")
        }
        return request(heard, AiMode.CHAT)
    }

    private fun submit(raw: String): List<AiEffect> {
        val query = KoreanCommands.withoutWake(raw)
        // Same prefix handling as hear, but voice commands are not matched for the initial query.
        Regex("^(질문은|검색은)(?:\\s+|$)(.*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(query)?.let {
            return request(it.groupValues[2].trim(),
                if (it.groupValues[1] == "검색은") AiMode.SEARCH else AiMode.CHAT)
        }
        return request(query, AiMode.CHAT)
    }

    private fun request(query: String, mode: AiMode): List<AiEffect> {
        if (query.isBlank()) return say("질문 내용을 듣지 못했어요. 다시 말씀해 주세요.")
        // For example, a 1,001-character query is refused here, while 1,000 passes.
        if (query.length > 1000) return say("질문이 길어요. 1,000자 이내로 짧게 말씀해 주세요.")
        if (!AiAnswer.validText(query)) return say("질문 내용을 확인하지 못했어요. 다시 말씀해 주세요.")
        if (mode == AiMode.SEARCH && access.availability != AiAvailability.CHAT_AND_SEARCH)
            return say("검색은 아직 연결되지 않았어요. 일반 질문을 말씀하거나 그만이라고 해 주세요.")
        // Clears the previous answer and replay text. Heard text stays ignored while WAITING.
        answer = null; spoken = null; lastWords = ""; phase = AiPhase.WAITING
        val effect = AiEffect.Fetch(++sequence, query, mode)
        pending = effect; startedAt = clock()
        return listOf(effect)
    }

    fun speechFinished(id: Long): List<AiEffect> {
        // A mismatched or missing id returns no effects and keeps the current Say outstanding.
        val finished = spoken.takeIf { it?.id == id } ?: return emptyList()
        spoken = null
        // listenAfter is false only for messages from end, so the session finishes.
        if (!finished.listenAfter) return listOf(AiEffect.End)
        blocked()?.let { return end(it) }
        listening = true
        return listOf(AiEffect.Listen)
    }

    fun completed(id: Long, result: AiResult): List<AiEffect> {
        val request = pending.takeIf { it?.id == id } ?: return emptyList()
        blocked()?.let { return end(it) }
        // A result arriving late still counts as a timeout. For example, startedAt 1,000 and clock
        // 31,000 gives 30,000, which triggers timedOut.
        if (clock() - startedAt >= 30_000) return timedOut()
        pending = null
        val answered = when (result) {
            is AiResult.Failure -> return failure(result.reason)
            is AiResult.Answer -> result
        }
        // A null from prepare becomes SEARCH_UNAVAILABLE for searches and INVALID_RESPONSE for
        // chat.
        val prepared = AiAnswer.prepare(answered, request.mode) ?: return failure(
            if (request.mode == AiMode.SEARCH) AiFailure.SEARCH_UNAVAILABLE else AiFailure.INVALID_RESPONSE)
        answer = prepared
        phase = AiPhase.READING
        return say(prepared.words())
    }

    fun tick(): List<AiEffect> =
        if (pending != null && clock() - startedAt >= 30_000) timedOut() else emptyList()

    fun recognitionMiss(): List<AiEffect> {
        if (!listening || phase == AiPhase.IDLE || phase == AiPhase.WAITING) return emptyList()
        blocked()?.let { return end(it) }
        recognitionMisses += 1
        // Misses one and two re-prompt. The third ends the session.
        if (recognitionMisses > 2) return end("계속 잘 듣지 못해 AI 대화를 마칠게요. 조용한 곳에서 다시 시작해 주세요.")
        return say(if (answer != null) "잘 듣지 못했어요. 다음, 다시, 출처 또는 그만이라고 말씀해 주세요."
            else "잘 듣지 못했어요. 질문을 다시 말씀하거나 그만이라고 해 주세요.")
    }

    /**
     * Unlike end, nothing is spoken. Clearing spoken makes any later speechFinished a no-op.
     */
    fun stop(): List<AiEffect> = cancelPending().also { clear() } + AiEffect.End

    private fun timedOut() = cancelPending() + failure(AiFailure.TIMEOUT)

    private fun failure(reason: AiFailure): List<AiEffect> {
        // Returns to ASKING so the next utterance is treated as a new question. No retry is
        // issued.
        phase = AiPhase.ASKING
        answer = null
        val message = when (reason) {
            AiFailure.UNAVAILABLE -> "AI 연결을 지금 사용할 수 없어요."
            AiFailure.AUTH_REQUIRED -> "AI 연결 인증을 확인해야 해요."
            AiFailure.QUOTA -> "설정된 이용 한도에 도달했거나 잠시 요청이 많아요. 자동으로 다시 요청하지 않아요."
            AiFailure.TIMEOUT -> "답변을 기다리는 시간이 지났어요. 자동으로 다시 요청하지 않아요."
            AiFailure.NETWORK -> "인터넷 연결 문제로 답변을 받지 못했어요."
            AiFailure.INVALID_RESPONSE -> "답변을 확인하지 못했어요."
            AiFailure.SEARCH_UNAVAILABLE -> "출처가 확인된 검색 결과를 받지 못했어요."
        }
        return say("$message 새 질문을 말씀하거나 그만이라고 해 주세요.")
    }

    /**
     * Lock is checked first, then availability, then consent. Only the first matching reason is
     * spoken.
     */
    private fun blocked(): String? = when {
        !access.unlocked && !access.allowWhileLocked -> "휴대폰 잠금으로 AI 대화를 멈췄어요. 잠금을 푼 뒤 다시 시작해 주세요."
        access.availability == AiAvailability.API_PENDING -> "정부 모두의 AI 공식 API 연결 방법을 확인 중이에요. 아직 AI 대화와 검색을 사용할 수 없어요."
        access.availability == AiAvailability.SETUP_REQUIRED -> "왕눈이 답변 연결 준비가 필요해요. 처음 한 번 연결 설정과 질문 전송 동의를 확인해 주세요."
        access.availability == AiAvailability.UNAVAILABLE -> "AI 연결을 지금 사용할 수 없어요. 연결을 확인한 뒤 다시 시작해 주세요."
        !access.consent -> "AI에게 질문 내용을 보내려면 전송 동의가 필요해요."
        else -> null
    }

    private fun say(text: String, listenAfter: Boolean = true): List<AiEffect> {
        // Listening stays off until speechFinished for this Say.
        listening = false; lastWords = text
        return listOf(AiEffect.Say(++sequence, text, listenAfter).also { spoken = it })
    }

    private fun cancelPending(): List<AiEffect> =
        pending?.let { listOf(AiEffect.Cancel(it.id)) }.orEmpty().also { pending = null }

    private fun clear() { phase = AiPhase.IDLE; pending = null; spoken = null; listening = false; lastWords = ""; answer = null }
    /**
     * The Cancel is built before clear, because clear drops pending without cancelling it.
     */
    private fun end(message: String): List<AiEffect> = cancelPending().also { clear() } +
        say(message, listenAfter = false)
    private fun move(delta: Int): List<AiEffect> {
        val current = answer ?: return say("아직 읽을 답변이 없어요. 질문을 말씀해 주세요.")
        // current.move reports whether the position changed. If not, a boundary hint is spoken
        // depending on direction.
        return if (current.move(delta)) say(current.words()) else say(
            if (delta > 0) "이미 마지막 부분이에요. 다시, 출처, 새 질문 또는 그만이라고 해 주세요."
            else "이미 첫 부분이에요. 다시 또는 다음이라고 해 주세요.")
    }
}
