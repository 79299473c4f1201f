/*
 * Runs VoiceCoordinator through call requests, contact choice, confirmation, locked and practice
 * use, and session ends. The helper wakes each coordinator first. Contacts are given up front, or
 * with null they are requested through a LoadContacts effect. Every effect carries an id, and
 * speechFinished, actionResult and contactsLoaded act only on the latest one, which tests check
 * with id - 1.
 */
package com.galnoza.premier.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceCoordinatorTest {
    private var now = 0L
    private val daughter = Contact("1", "김영희", "010-1234-5678", setOf("큰딸"))
    private val chulsoo = Contact("2", "철수", "010-2345-6789")
    private val chulsoo2 = Contact("3", "철수", "010-3456-7890")

    /**
     * Null contacts leave the list to be loaded on demand; the local info snapshot is empty.
     */
    private fun coordinator(contacts: List<Contact>? = listOf(daughter), practice: Boolean = false) =
        VoiceCoordinator(contacts, practice, { LocalInfoSnapshot() }) { now }.also { it.wake() }

    private fun text(effects: List<VoiceEffect>) = (effects.single() as VoiceEffect.Say).text

    @Test
    fun aliasFindsTheContactAndOnlyTheLatestPromptAndActionCount() {
        val voice = coordinator()
        val question = voice.hear("큰딸에게 전화해 줘").single() as VoiceEffect.Say
        assertEquals("김영희님, 번호 끝자리 5678로 전화할까요? 네, 또는 취소해라고 말씀해 주세요.", question.text)
        // The prompt before the latest one is stale, so its finish is ignored; finishing the
        // latest one starts listening.
        assertEquals(emptyList<VoiceEffect>(), voice.speechFinished(question.id - 1))
        assertEquals(listOf(VoiceEffect.Listen), voice.speechFinished(question.id))
        val call = voice.hear("네").single() as VoiceEffect.PlaceCall
        assertEquals(daughter, call.contact)
        // With the call already placed, another yes does nothing.
        assertEquals(emptyList<VoiceEffect>(), voice.hear("네"))
        assertEquals(emptyList<VoiceEffect>(), voice.actionResult(call.id - 1, true))
        val done = voice.actionResult(call.id, true).single() as VoiceEffect.Say
        // The result speech doesn't reopen listening, so finishing it ends the session.
        assertFalse(done.listenAfter)
        assertEquals(listOf(VoiceEffect.End), voice.speechFinished(done.id))
    }

    @Test
    fun severalMatchesAreChosenByOrderOrLastDigitsAndCorrected() {
        val voice = coordinator(listOf(daughter, chulsoo, chulsoo2, chulsoo.copy(id = "4")))
        // The first and fourth contacts share a number, so the four entries collapse to two
        // choices.
        assertEquals("1번 철수, 끝자리 6789. 2번 철수, 끝자리 7890. 몇 번째 분인가요?", text(voice.hear("철수에게 전화해")))
        assertEquals(VoicePhase.SELECTING, voice.phase)
        // There is no third choice, so the coordinator asks again for an ordinal.
        assertEquals("첫 번째, 두 번째처럼 말씀해 주세요. 취소하셔도 돼요.", text(voice.hear("세 번째")))
        // Last digits select a choice as well as ordinals do.
        assertTrue(text(voice.hear("끝자리 7890")).startsWith("철수님, 번호 끝자리 7890로"))
        assertTrue(text(voice.hear("아니 큰딸")).startsWith("김영희님, 번호 끝자리 5678로"))
        // Four distinct numbers under one name are too many to list, and the request phase
        // resumes.
        val many = coordinator(listOf(chulsoo, chulsoo2, chulsoo.copy(id = "5", number = "010-1111-2222"), chulsoo.copy(id = "6", number = "010-3333-4444")))
        assertEquals("같은 이름의 번호가 많아요. 더 구체적인 이름이나 별칭으로 말씀해 주세요.", text(many.hear("철수에게 전화해")))
        assertEquals(VoicePhase.REQUEST, many.phase)
    }

    @Test
    fun confirmationExpiresAndCapabilitiesAreCheckedAgain() {
        val voice = coordinator()
        voice.hear("큰딸에게 전화해 줘")
        now = 90_001
        // 90_001 ms have passed since the question at zero, so the confirmation lapsed.
        assertEquals("확인 시간이 지났어요. 전화할 분을 다시 말씀해 주세요.", text(voice.hear("네")))
        voice.hear("큰딸에게 전화해 줘")
        // now becomes 180_001, exactly 90_000 ms after the second question, which is still in
        // time. The withdrawn call permission is what answers.
        now += 90_000
        voice.capabilities = CapabilitySnapshot(canCall = false)
        assertEquals("전화 권한이 필요해요. 초기 설정에서 허용한 뒤 다시 말씀해 주세요.", text(voice.hear("네")))
        voice.hear("큰딸에게 전화해 줘")
        // Allowing locked use still refuses contact work while the phone is locked.
        voice.capabilities = CapabilitySnapshot(unlocked = false, allowWhileLocked = true)
        assertEquals(
            "전화와 문자, 연락처는 휴대폰 잠금을 푼 뒤 이용해 주세요. 일반 질문은 다시 불러서 물어볼 수 있어요.",
            text(voice.hear("네")),
        )
    }

    @Test
    fun lockedUseAllowsQuestionsUntilContactWorkIsAsked() {
        val voice = coordinator()
        voice.capabilities = CapabilitySnapshot(unlocked = false, allowWhileLocked = true)
        // Local questions are answered while locked.
        assertTrue(text(voice.hear("지금 몇 시야")).startsWith("휴대폰 시간을"))
        voice.wake()
        assertTrue(text(voice.hear("큰딸에게 전화해 줘")).startsWith("전화와 문자, 연락처는 휴대폰 잠금을 푼 뒤"))
        // The refusal marks the session as needing an unlock until the next wake clears it.
        assertTrue(voice.requiresUnlock)
        voice.wake()
        assertFalse(voice.requiresUnlock)
    }

    @Test
    fun contactsAreLoadedOnDemandAndStaleRepliesIgnored() {
        val voice = coordinator(contacts = null)
        val load = voice.hear("큰딸에게 전화해 줘").single() as VoiceEffect.LoadContacts
        // Words are ignored while contacts load.
        assertEquals(emptyList<VoiceEffect>(), voice.hear("네"))
        assertEquals(emptyList<VoiceEffect>(), voice.contactsLoaded(load.id - 1, listOf(daughter)))
        // A null load counts as a failure and ends the wait; a new request issues a fresh load.
        assertEquals("연락처를 읽지 못했어요. 다시 요청하거나 시간, 배터리, 도움말을 이용할 수 있어요.", text(voice.contactsLoaded(load.id, null)))
        val retry = voice.hear("큰딸에게 전화해 줘").single() as VoiceEffect.LoadContacts
        assertTrue(text(voice.contactsLoaded(retry.id, listOf(daughter))).startsWith("김영희님"))
    }

    @Test
    fun questionsGoToTheAiWhileOtherRepliesDropAPendingCall() {
        val voice = coordinator()
        // Unrecognized speech goes to the AI as spoken, minus the wake word.
        assertEquals(listOf(VoiceEffect.AskAi("서울 날씨 어때?")), voice.hear("왕눈아 서울 날씨 어때?"))
        voice.wake()
        voice.hear("큰딸에게 전화해 줘")
        // An unrelated reply drops the pending call and leaves the coordinator ready for a name or
        // a question.
        assertEquals("이전 전화 요청은 취소했어요. 상대를 바꾸려면 이름을, 다른 것이 궁금하면 질문을 말씀해 주세요.", text(voice.hear("음")))
        assertTrue(text(voice.hear("큰딸")).startsWith("김영희님"))
        // The question prefix sends the phrase to the AI with the prefix kept.
        assertEquals(listOf(VoiceEffect.AskAi("질문은 환율")), voice.hear("질문은 환율"))
    }

    @Test
    fun practiceUsesOnlyTheVirtualFriendAndNeverActs() {
        val voice = coordinator(practice = true)
        // Practice always requires an unlock and ignores the real contact list.
        assertTrue(voice.requiresUnlock)
        assertEquals("그 이름의 전화번호를 찾지 못했어요. 연락처 이름이나 등록한 별칭을 다시 말씀해 주세요.", text(voice.hear("큰딸에게 전화해 줘")))
        // The practice phrase targets the virtual friend whose number ends in 0000.
        assertTrue(text(voice.hear("전화 연습")).startsWith("연습친구님, 번호 끝자리 0000로"))
        assertTrue(text(voice.hear("네")).startsWith("전화 연습을 마쳤어요. 실제 전화는 걸지 않았어요."))
        voice.wake()
        // Practice refuses KakaoTalk, phone info and the AI.
        assertTrue(text(voice.hear("카톡 열어 줘")).startsWith("사용 연습에서는 카카오톡을 열지 않아요."))
        assertTrue(text(voice.hear("지금 몇 시야")).startsWith("사용 연습에서는 실제 휴대폰 정보를 읽지 않아요."))
        assertTrue(text(voice.hear("AI 대화")).startsWith("사용 연습에서는 AI로 연결하지 않아요."))
        // The runtime lets practice send, as nothing real is sent.
        voice.capabilities = CapabilitySnapshot(canSendSms = true)
        assertTrue(text(voice.hear("문자 연습")).startsWith("연습친구님, 끝자리 0000로 보낼 내용을"))
    }

    @Test
    fun restartKeepsAskingForTheNameAndCancelEndsTheSession() {
        val voice = coordinator()
        voice.hear("큰딸에게 전화해 줘")
        // Restart keeps the call intent and asks for a name again.
        assertEquals("처음부터 다시 할게요. 전화할 분의 이름을 말씀해 주세요.", text(voice.hear("처음부터")))
        assertEquals(VoicePhase.REQUEST, voice.phase)
        val cancelled = voice.hear("취소해").single() as VoiceEffect.Say
        // The cancel reply has listenAfter false, and the phase returns to IDLE.
        assertEquals(VoiceEffect.Say(cancelled.id, "취소했어요.", false), cancelled)
        assertEquals(VoicePhase.IDLE, voice.phase)
    }

    @Test
    fun theThirdMissOfASessionEndsIt() {
        val voice = coordinator()
        voice.recognitionMiss()
        // Help between misses doesn't reset the count, which spans the whole session.
        voice.hear("도움말")
        voice.recognitionMiss()
        val last = voice.recognitionMiss().single() as VoiceEffect.Say
        assertEquals("계속 잘 듣지 못해 이번 대화를 마칠게요. 조용한 곳에서 새 대화를 시작해 주세요.", last.text)
        assertEquals(VoicePhase.IDLE, voice.phase)
        assertEquals(listOf(VoiceEffect.End), voice.speechFinished(last.id))
    }
}
