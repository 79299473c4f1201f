/*
 * Parses Korean voice input into commands after compact() strips case, whitespace and punctuation,
 * so spacing differences don't matter. parse() checks fixed phrase sets in a fixed order and then
 * tries the message and call patterns. The first matching rule wins.
 */
package com.galnoza.premier.core

object KoreanCommands {
    fun withoutWake(text: String): String {
        val value = text.trim()
        // Only the wake word at the very start is stripped, followed by any spaces or ASCII or
        // full-width punctuation after it.
        return value.removePrefix("왕눈아").trimStart { it.isWhitespace() || it == ',' || it == '，' || it == '.' || it == '!' || it == '?' || it == '。' || it == '！' || it == '？' }
    }

    /**
     * For example "AI 대화!" becomes "ai대화", which matches the Ai phrase set.
     */
    fun compact(text: String): String = text.lowercase().replace(Regex("[\\s.,!?。！？]"), "")

    fun isWakeOffCommand(text: String): Boolean {
        val value = compact(withoutWake(text))
        return Regex("^(?:음성)?호출(?:을)?(?:꺼|꺼줘|꺼주세요|중지해|중지해줘|중지해주세요)$").matches(value)
    }

    fun parse(text: String): Command {
        val value = compact(text).removePrefix("왕눈아")
        // Cancel is checked first, so "전화하지마" never reaches the call pattern below, even though it
        // contains "전화".
        if (value in setOf("그만", "그만해", "그만해줘", "취소", "취소해", "취소해줘", "멈춰", "멈춰줘", "아니", "아니요")
            || value.contains("전화하지마") || value.contains("전화걸지마") || value.contains("취소해")) return Command.Cancel
        if (value in setOf("응", "네", "예", "그래", "전화해", "전화해줘", "응전화해", "네전화해", "전화걸어줘")) return Command.Confirm
        if (value in setOf("다시", "다시말해", "다시말해줘", "다시들려줘")) return Command.Repeat
        if (value in setOf("처음부터", "처음부터다시", "다시시작", "다시시작해줘", "처음부터시작해줘")) return Command.Restart
        if (value in setOf("도움말", "뭘할수있어", "사용방법", "도와줘")) return Command.Help
        if (value in setOf("사용연습", "연습시작", "연습시작해줘", "사용연습시작", "사용연습시작해줘")) return Command.Practice
        if (value in setOf("ai대화", "ai대화시작", "ai대화시작해줘", "에이아이대화", "에이아이대화시작", "에이아이대화시작해줘")) return Command.Ai
        if (Regex("^(?:카톡|카카오톡)(?:을)?(?:열어|열어줘|열어주세요|실행해|실행해줘|실행해주세요)$").matches(value)) return Command.OpenKakao
        if (Regex("^(?:.+?(?:에게|한테))?(?:카톡|카카오톡)(?:을|메시지를|메시지)?(?:보내|보내줘|보내주세요|써줘|작성해줘|작성해주세요)$").matches(value)) return Command.ComposeKakao
        if (value in setOf("지금몇시야", "몇시야", "지금시간알려줘", "시간알려줘")) return Command.LocalInfo(LocalInfoQuery.TIME)
        if (value in setOf("오늘며칠이야", "오늘날짜알려줘", "오늘무슨요일이야", "오늘요일알려줘")) return Command.LocalInfo(LocalInfoQuery.DATE)
        if (value in setOf("배터리얼마나남았어", "배터리얼마남았어", "배터리몇퍼센트야", "배터리알려줘", "충전중이야")) return Command.LocalInfo(LocalInfoQuery.BATTERY)
        // "아니" alone, with length 2, stays a cancel. "아니엄마한테전화해" is treated as a correction: the
        // prefix is removed and the call pattern yields Correct("엄마").
        val correction = value.startsWith("아니") && value.length > 2
        val command = if (correction) value.removePrefix("아니") else value
        Regex("^(.+?)(?:에게|한테)?문자(?:를)?(?:보내줘|보내|보내주세요|써줘|작성해줘)$").matchEntire(command)?.let { match ->
            return if (correction) Command.Correct(cleanRecipient(match.groupValues[1])) else Command.Message(cleanRecipient(match.groupValues[1]))
        }
        Regex("^(.+?)(?:에게|한테)?전화(?:를)?(?:걸어줘|걸어|해줘|해|해주세요|걸어주세요)$").matchEntire(command)?.let { match ->
            val recipient = cleanRecipient(match.groupValues[1])
            return if (correction) Command.Correct(recipient) else Command.Call(recipient)
        }
        // A correction that matches neither the message nor the call pattern uses the whole
        // remainder as the new recipient.
        if (correction) return Command.Correct(cleanRecipient(command))
        return Command.Other(value)
    }

    /**
     * Each suffix is removed at most once, in this order, so "선생님" becomes "선생".
     */
    private fun cleanRecipient(value: String): String = value
        .removeSuffix("에게")
        .removeSuffix("한테")
        .removeSuffix("님")
}
