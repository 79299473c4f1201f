/*
 * Feeds spoken phrases to KoreanCommands.parse and the wake-word helpers and compares the results.
 * This includes the precedence between cancel, correction, KakaoTalk, message and call phrases.
 */
package com.galnoza.premier.core

import com.galnoza.premier.core.KoreanCommands.parse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KoreanCommandsTest {
    @Test
    fun eachCommandFamilyIsRecognisedAfterTheWakeWordAndSpacing() {
        assertEquals(Command.Confirm, parse("응, 전화해"))
        assertEquals(Command.Repeat, parse("다시 말해 줘"))
        assertEquals(Command.Restart, parse("처음부터 다시"))
        assertEquals(Command.Help, parse("뭘 할 수 있어?"))
        assertEquals(Command.Practice, parse("사용 연습 시작해 줘"))
        assertEquals(Command.Ai, parse("AI 대화 시작"))
        assertEquals(Command.OpenKakao, parse("왕눈아, 카톡 열어 줘"))
        assertEquals(Command.LocalInfo(LocalInfoQuery.TIME), parse("지금 몇 시야?"))
        assertEquals(Command.LocalInfo(LocalInfoQuery.DATE), parse("오늘 무슨 요일이야"))
        assertEquals(Command.LocalInfo(LocalInfoQuery.BATTERY), parse("배터리 몇 퍼센트야"))
        assertEquals(Command.Call("큰딸"), parse("큰딸에게 전화 걸어 줘"))
        assertEquals(Command.Message("작은딸"), parse("작은딸한테 문자 보내줘"))
        // Unrecognized speech comes back compacted, with spaces and punctuation removed.
        assertEquals(Command.Other("서울날씨어때"), parse("서울 날씨 어때?"))
    }

    @Test
    fun cancellingWinsOverConfirmingAndABareNo() {
        assertEquals(Command.Cancel, parse("왕눈아, 취소"))
        // A bare no cancels, but no followed by a name becomes a correction.
        assertEquals(Command.Cancel, parse("아니"))
        assertEquals(Command.Cancel, parse("전화하지 마"))
        assertEquals(Command.Cancel, parse("이제 그만 취소해 주세요"))
    }

    @Test
    fun correctionsNameTheNewRecipientWithoutItsSuffixes() {
        assertEquals(Command.Correct("철수"), parse("아니 철수"))
        // Particles and trailing call or message words are cut from the corrected name.
        assertEquals(Command.Correct("작은딸"), parse("아니 작은딸에게 전화해"))
        assertEquals(Command.Correct("영희"), parse("아니 영희에게 문자 보내줘"))
        // The honorific suffix is removed from the recipient.
        assertEquals(Command.Call("선생"), parse("선생님한테 전화해"))
    }

    @Test
    fun kakaoPhrasesAreMatchedBeforeMessagesAndCalls() {
        // A KakaoTalk word wins even when a recipient is named.
        assertEquals(Command.ComposeKakao, parse("큰딸에게 카톡 보내줘"))
        assertEquals(Command.ComposeKakao, parse("카카오톡 메시지 작성해 줘"))
        assertEquals(Command.Message("큰딸"), parse("큰딸에게 문자 보내줘"))
    }

    @Test
    fun wakeWordIsStrippedAndWakeOffRecognised() {
        // The leading space, the wake word and its comma are removed, and inner spacing survives.
        assertEquals("호출 꺼", KoreanCommands.withoutWake(" 왕눈아, 호출 꺼"))
        assertEquals("카톡으로넘겨줘", KoreanCommands.compact("카톡으로 넘겨줘!"))
        assertTrue(KoreanCommands.isWakeOffCommand("왕눈아, 음성 호출을 중지해 주세요"))
        // Wake-off words inside a question don't make a wake-off command.
        assertFalse(KoreanCommands.isWakeOffCommand("호출 꺼지면 어떡해"))
    }
}
