/*
 * Keeps in-memory counters about microphone frames passed to audio, and a rolling list of at most
 * 12 summaries of recognizer results passed to result; snapshot renders both as text. All three
 * methods are synchronized on the object, so calls from the audio and result paths never
 * interleave while updating the shared counters and deque. Each result is reduced to a category,
 * per-word codes, confidence and timing instead of the recognized text. Ages in the snapshot come
 * from elapsedRealtime, so they are milliseconds since the last audio or loud frame.
 */
package com.galnoza.premier.voice

import android.os.SystemClock
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

object WakeDiagnostics {
    /**
     * Oldest entry first; result drops from the front once it holds more than 12.
     */
    private val recent = ArrayDeque<String>()
    private var frames = 0L
    private var samples = 0L
    private var peak = 0
    private var latestPeak = 0
    private var audioAt = 0L
    private var signalAt = 0L

    @Synchronized
    fun audio(buffer: ShortArray, count: Int) {
        frames++
        samples += count.coerceIn(0, buffer.size)
        // Reset on every frame, so latestPeak reflects only the newest buffer while peak keeps the
        // largest value seen since startup.
        latestPeak = 0
        for (index in 0 until count.coerceIn(0, buffer.size)) latestPeak = max(latestPeak, abs(buffer[index].toInt()))
        peak = max(peak, latestPeak)
        audioAt = SystemClock.elapsedRealtime()
        // Only frames whose peak reaches 512 refresh signalAt, so signalAgeMs keeps growing while
        // input stays quieter than that.
        if (latestPeak >= 512) signalAt = audioAt
    }

    @Synchronized
    fun result(json: String, accepted: Boolean) {
        // Malformed JSON makes this block throw, giving the INVALID summary with accepted=false
        // whatever flag was passed in.
        val summary = runCatching {
            val obj = JSONObject(json)
            // Runs of whitespace collapse to one space, so "왕  눈 아" is categorized the same as "왕
            // 눈 아".
            val text = obj.optString("text").trim().split(Regex("\\s+")).joinToString(" ")
            val category = when (text) {
                "" -> "EMPTY"
                "왕 눈 아" -> "TARGET"
                "왕눈이" -> "NAME"
                "왕눈이 야" -> "NAME"
                "왕 누나" -> "LIAISON"
                else -> "OTHER"
            }
            val words = obj.optJSONArray("result")
            val details = buildList {
                // At most the first 8 words are described, while the words= field still reports
                // the full array length.
                for (index in 0 until minOf(words?.length() ?: 0, 8)) {
                    val item = words?.optJSONObject(index)
                    val word = when (item?.optString("word")) {
                        "왕" -> "W"
                        "누나" -> "NUNA"
                        "눈" -> "N"
                        "야" -> "YA"
                        "아" -> "A"
                        "왕눈이" -> "NAME"
                        "<SPOKEN_NOISE>", "<UNK>" -> "NOISE"
                        else -> "OTHER"
                    }
                    // A missing entry or key yields NaN, which the format prints as NaN instead of
                    // failing.
                    val confidence = item?.optDouble("conf") ?: Double.NaN
                    val start = item?.optDouble("start") ?: Double.NaN
                    val end = item?.optDouble("end") ?: Double.NaN
                    add("$word:%.3f@%.2f-%.2f".format(Locale.ROOT, confidence, start, end))
                }
            }.joinToString(",")
            "category=$category words=${words?.length() ?: 0} accepted=$accepted metrics=$details"
        }.getOrDefault("category=INVALID accepted=false")
        recent.addLast("t=${SystemClock.elapsedRealtime()} $summary")
        while (recent.size > 12) recent.removeFirst()
    }

    @Synchronized
    fun snapshot(): String {
        val now = SystemClock.elapsedRealtime()
        // Before the first audio frame, audioAt and signalAt are 0, so both ages equal the time
        // since boot.
        return "Wake diagnostics (no audio or conversation text stored)\n" +
            "frames=$frames samples=$samples peak=$peak latestPeak=$latestPeak " +
            "audioAgeMs=${now - audioAt} signalAgeMs=${now - signalAt}\n" +
            recent.joinToString("\n")
    }
}
