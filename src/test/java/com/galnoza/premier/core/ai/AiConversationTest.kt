/*
 * Exercises AiConversation, which turns access state, heard words, fetch results, clock ticks and
 * speech ends into AiEffects. Also exercises AiAnswer.prepare, which validates an answer and
 * splits it into pages. A session must be started and its greeting finished before words are
 * heard. Each Fetch has an id, and completed acts only on the current one; tick() compares `now`
 * against the fetch start.
 */
package com.galnoza.premier.core.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AiConversationTest {
    private var now = 0L
    private val ready = AiAccess(AiAvailability.CHAT_AND_SEARCH, consent = true)
    private val source = AiSource("날씨 소식", "https://news.example/a")
    /**
     * Builds a search answer with a retrieval time, the form SEARCH mode demands.
     */
    private fun found(text: String, vararg sources: AiSource) =
        AiResult.Answer(text, sources.toList(), searchPerformed = true, retrievedAt = "2026-01-01T15:30:00Z")

    private fun say(effects: List<AiEffect>) = effects.single() as AiEffect.Say

    /** Starts a session and lets its greeting finish, so the next words are heard. */
    private fun listening(access: AiAccess = ready) = AiConversation { now }.also {
        assertEquals(listOf(AiEffect.Listen), it.speechFinished(say(it.start(access)).id))
    }

    @Test
    fun blockedSessionsSayTheFirstReasonAndEnd() {
        fun reason(access: AiAccess) = AiConversation { now }.start(access).single() as AiEffect.Say
        // The lock reason comes before the pending API and the missing consent. listenAfter false
        // means the session ends after it.
        val locked = reason(AiAccess(AiAvailability.API_PENDING, consent = false, unlocked = false))
        assertEquals("휴대폰 잠금으로 AI 대화를 멈췄어요. 잠금을 푼 뒤 다시 시작해 주세요.", locked.text)
        assertEquals(false, locked.listenAfter)
        // Allowing locked use moves past the lock to the availability reason.
        assertTrue(reason(AiAccess(AiAvailability.API_PENDING, unlocked = false, allowWhileLocked = true)).text.startsWith("정부 모두의 AI"))
        assertTrue(reason(AiAccess(AiAvailability.SETUP_REQUIRED, consent = true)).text.startsWith("왕눈이 답변 연결 준비가 필요해요."))
        assertEquals("AI에게 질문 내용을 보내려면 전송 동의가 필요해요.", reason(ready.copy(consent = false)).text)
    }

    /** What the session says to these words; its speech then finishes. */
    private fun AiConversation.reply(words: String) = say(hear(words)).also { speechFinished(it.id) }

    @Test
    fun answerIsReadInPagesWithItsSources() {
        val ai = listening()
        // The search prefix selects SEARCH mode and is cut from the query.
        val fetch = ai.hear("검색은 서울 날씨").single() as AiEffect.Fetch
        assertEquals(AiEffect.Fetch(fetch.id, "서울 날씨", AiMode.SEARCH), fetch)
        // Paging words are ignored while a fetch is pending.
        assertEquals(emptyList<AiEffect>(), ai.hear("다음"))
        // Sixty five-character sentences make 300 characters plus the citation, which splits into
        // two pages.
        val text = "맑아요. ".repeat(60) + "[출처 1]"
        val first = say(ai.completed(fetch.id, found(text, source)))
        assertTrue(first.text.startsWith("답변 1/2 부분이에요."))
        assertEquals(AiReading(ai.reading!!.body, 1, 2, 1, "2026-01-01T15:30:00Z", listOf(source)), ai.reading)
        ai.speechFinished(first.id)
        assertTrue(ai.reply("다음").text.startsWith("답변 2/2 부분이에요."))
        assertEquals("이미 마지막 부분이에요. 다시, 출처, 새 질문 또는 그만이라고 해 주세요.", ai.reply("다음").text)
        // The UTC retrieval time is read in Korean time, nine hours later. Each source is named by
        // its host.
        assertTrue(ai.reply("출처").text.startsWith("검색 조회 시점은 한국 시간 2026년 1월 2일 0시 30분이에요. 1번, 날씨 소식, news.example."))
        // Phone tasks are refused inside the AI session.
        assertEquals("이 요청은 왕눈이의 휴대폰 기능으로 확인해 주세요.", ai.reply("큰딸에게 전화해 줘").text)
        val bye = say(ai.hear("그만"))
        assertEquals(listOf(AiEffect.End), ai.speechFinished(bye.id))
    }

    @Test
    fun unansweredFetchTimesOutOnTickAndItsLateAnswerIsDropped() {
        val ai = listening()
        val fetch = ai.hear("환율 알려줘").single() as AiEffect.Fetch
        // 29_999 ms after the fetch at zero is short of the 30-second limit. At 30_000 the fetch
        // is cancelled before the timeout notice.
        now = 29_999
        assertEquals(emptyList<AiEffect>(), ai.tick())
        now = 30_000
        val effects = ai.tick()
        assertEquals(AiEffect.Cancel(fetch.id), effects.first())
        assertTrue((effects.last() as AiEffect.Say).text.startsWith("답변을 기다리는 시간이 지났어요."))
        // The late answer to the cancelled fetch yields nothing.
        assertEquals(emptyList<AiEffect>(), ai.completed(fetch.id, AiResult.Answer("늦은 답")))
    }

    @Test
    fun searchWithoutSourcesIsRefusedAndLosingSearchEndsItsFetch() {
        val ai = listening()
        val fetch = ai.hear("검색은 날씨").single() as AiEffect.Fetch
        // A search answer without sources is refused.
        assertEquals("출처가 확인된 검색 결과를 받지 못했어요. 새 질문을 말씀하거나 그만이라고 해 주세요.",
            say(ai.completed(fetch.id, AiResult.Answer("맑아요"))).text)
        val other = listening()
        val pending = other.hear("검색은 날씨").single() as AiEffect.Fetch
        // Dropping to chat-only cancels the pending search fetch.
        val ended = other.accessChanged(ready.copy(availability = AiAvailability.CHAT))
        assertEquals(AiEffect.Cancel(pending.id), ended.first())
        assertEquals("검색 연결이 중단되어 요청을 멈췄어요.", (ended.last() as AiEffect.Say).text)
        val chat = listening(ready.copy(availability = AiAvailability.CHAT))
        assertTrue(say(chat.hear("검색은 날씨")).text.startsWith("검색은 아직 연결되지 않았어요."))
        val stopping = listening()
        val question = stopping.hear("날씨").single() as AiEffect.Fetch
        // Stopping cancels the pending fetch before ending.
        assertEquals(listOf(AiEffect.Cancel(question.id), AiEffect.End), stopping.stop())
    }

    @Test
    fun theThirdMissEndsTheSession() {
        val ai = listening()
        // Each miss speech is finished so the session listens again; the third miss ends it.
        repeat(2) { ai.speechFinished(say(ai.recognitionMiss()).id) }
        assertEquals("계속 잘 듣지 못해 AI 대화를 마칠게요. 조용한 곳에서 다시 시작해 주세요.", say(ai.recognitionMiss()).text)
    }

    private fun prepare(text: String, vararg sources: AiSource, mode: AiMode = AiMode.CHAT) =
        AiAnswer.prepare(found(text, *sources), mode)

    @Test
    fun answersArePagedAtSentencesWithoutSplittingPairsOrCitations() {
        // Without sentence ends, 300 characters split at 240.
        assertEquals(listOf("가".repeat(240), "가".repeat(60)), prepare("가".repeat(300), source)!!.pages)
        // The first page ends at the period after 100 characters, and the following space is
        // dropped.
        val sentences = prepare("가".repeat(100) + ". " + "나".repeat(200), source)!!.pages
        assertEquals("가".repeat(100) + ".", sentences.first())
        // A sentence end before the 80th character doesn't count as a break.
        assertEquals(240, prepare("가".repeat(50) + ". " + "나".repeat(250), source)!!.pages.first().length)
        // Cutting at 240 would split the emoji's surrogate pair, so the page stops at 239.
        assertEquals("가".repeat(239), prepare("가".repeat(239) + "😀" + "나".repeat(10), source)!!.pages.first())
        // The citation starting at 236 would cross 240, so the page ends before it.
        assertEquals("가".repeat(236), prepare("가".repeat(236) + "[출처 1]" + "나".repeat(10), source)!!.pages.first())
    }

    @Test
    fun sourcesAndCitationsMustHoldUp() {
        fun kept(url: String) = prepare("맑아요", AiSource("소식", url), source)?.reading?.sourceCount
        // An explicit port 443 keeps the source, giving two. Plain http, other ports, IP literals,
        // user info and localhost each drop it, leaving one.
        assertEquals(2, kept("https://weather.example:443/x"))
        for (url in listOf("http://weather.example/x", "https://weather.example:8443/x", "https://10.0.0.1/x",
            "https://user@weather.example/x", "https://localhost/x")) assertEquals(url, 1, kept(url))
        // With citations, a dropped source would shift the numbering.
        assertNull(prepare("맑아요 [출처 2]", AiSource("소식", "http://weather.example/x"), source))
        // The answer is rejected for a citation past the source count, more than five sources,
        // over 6000 characters, or a control character.
        assertNull(prepare("맑아요 [출처 3]", source, AiSource("둘", "https://b.example/")))
        assertNull(prepare("맑아요", *Array(6) { AiSource("소식$it", "https://s$it.example/") }))
        assertNull(prepare("가".repeat(6001), source))
        assertNull(prepare("맑아요\u0007", source))
        // SEARCH mode rejects an answer with no performed search. A retrieval time far in the
        // future rejects it in any mode.
        assertNull(AiAnswer.prepare(AiResult.Answer("맑아요", listOf(source)), AiMode.SEARCH))
        assertNull(AiAnswer.prepare(found("맑아요", source).copy(retrievedAt = "2100-01-01T00:00:00Z"), AiMode.CHAT))
    }
}
