/*
 * Decides whether a final recognizer result, given as JSON with text and a result array of word,
 * conf, start and end, is one of four accepted phrases. acceptsFinal chooses per-word confidence
 * floors from the token list, checks each word's label, confidence, timing and gap, and then
 * checks the whole phrase duration. grammar serializes the phrase list as a quoted JSON array.
 */
package com.galnoza.premier.voice

import org.json.JSONObject

/**
 * 왕 눈 아, 왕 누나, 왕눈이, 왕눈이 야의 최종 인식 결과만 단어별 신뢰도와 시간 간격을 확인해 호출로 판정합니다.
 */
object WangnunaWakeMatcher {
    /**
     * Only the four phrases with floors in acceptsFinal can be accepted; every other entry always
     * makes acceptsFinal return false.
     */
    val grammar: String = listOf(
        "왕 눈 아",
        "왕 누나",
        "왕눈이",
        "왕눈이 야",
        "왕\u0020이 왔어요",
        "안녕하세요",
        "오늘 날씨 알려줘",
        "누나",
        "눈이",
        "\u003cUNK\u003e",
        "\u003cSPOKEN_NOISE\u003e",
    ).joinToString(separator = ",", prefix = "[", postfix = "]") { "\"$it\"" }

    fun acceptsFinal(json: String): Boolean {
        return try {
            val obj = JSONObject(json)
            val words = obj.optJSONArray("result")
            // Empty text becomes a single empty token, which matches no floor list and is
            // rejected.
            val tokens = obj.optString("text").trim().split(Regex("\\s+"))
            val confidenceFloor = when (tokens) {
                listOf("왕", "눈", "아") -> listOf(0.70, 0.70, 0.70)
                listOf("왕", "누나") -> listOf(0.70, 0.70)
                listOf("왕눈이") -> listOf(0.80)
                listOf("왕눈이", "야") -> listOf(0.80, 0.45)
                else -> emptyList()
            }
            if (confidenceFloor.isEmpty() || words == null ||
                words.length() != tokens.size || obj.has("partial")
            ) return false
            var accepted = true
            var previousEnd = 0.0
            var start = Double.NaN
            for (index in tokens.indices) {
                // A non-object entry throws here, and the catch turns that into false.
                val item = words.getJSONObject(index)
                val confidence = item.optDouble("conf", Double.NaN)
                val wordStart = item.optDouble("start", Double.NaN)
                val wordEnd = item.optDouble("end", Double.NaN)
                if (index == 0) start = wordStart
                // Once accepted is false it stays false, but previousEnd still advances. A word
                // may start up to 10 ms before the previous word ends and at most 0.35 s after it.
                // For example, a previous end of 1.00 allows a start of 0.995, but a start of 1.40
                // leaves a 0.40 gap and is rejected.
                accepted = accepted &&
                    item.optString("word") == tokens[index] &&
                    confidence.isFinite() && confidenceFloor[index] <= confidence && confidence <= 1.0 &&
                    wordStart.isFinite() && wordEnd.isFinite() &&
                    wordStart >= 0.0 && wordEnd > wordStart &&
                    (index == 0 || (wordStart >= previousEnd - 0.01 && wordStart - previousEnd <= 0.35))
                previousEnd = wordEnd
            }
            // Measured from the first word's start to the last word's end. For example, 0.50 to
            // 1.30 gives 0.80, which lies inside the inclusive 0.2 to 2.0 second range.
            val duration = previousEnd - start
            accepted && duration in 0.2..2.0
        } catch (_: Exception) {
            false
        }
    }
}
