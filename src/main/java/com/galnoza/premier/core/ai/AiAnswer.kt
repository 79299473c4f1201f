/*
 * Validates an AI answer, keeps only well-formed https sources, and cuts the text into spoken
 * pages. The prepare method is the only way to build an instance, and it returns null when the
 * text, citations, sources or search time fail a check. After that, move steps a shared page
 * index. The reading, words and sourceWords members render either the page at that index or the
 * source list as Korean speech.
 */
package com.galnoza.premier.core.ai

import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

class AiAnswer private constructor(
    val pages: List<String>,
    private val sources: List<AiSource>,
    private val searchedAt: Instant?,
) {
    /**
     * Zero-based page position; only move changes it, and it stays within pages.indices.
     */
    var index = 0
        private set

    val reading: AiReading
        get() = AiReading(
            body = pages[index],
            part = index + 1,
            total = pages.size,
            sourceCount = sources.size,
            retrievedAt = searchedAt?.toString(),
            sources = sources,
        )

    /**
     * Returns false and leaves index unchanged when the step would leave the pages; e.g. on page 3
     * of 3, move(1) fails while move(-2) goes to page 1.
     */
    fun move(delta: Int): Boolean {
        val next = index + delta
        if (next !in pages.indices) return false
        index = next
        return true
    }

    fun words(): String {
        val prefix =
            "답변 ${index + 1}/${pages.size} 부분이에요. ${pages[index]} "
        val suffix =
            if (index < pages.lastIndex) "더 들으려면 다음, 다시 듣기는 다시, 출처 또는 그만이라고 해 주세요."
            else "마지막 부분이에요. 다른 것도 바로 물어보세요. 다시, 출처 또는 그만이라고 해도 돼요."
        return prefix + suffix
    }

    fun sourceWords(): String {
        if (sources.isEmpty()) {
            return "이 답변에는 확인할 수 있는 출처가 없어요. 사실로 확인된 답변이라는 뜻은 아니에요."
        }
        // Lookup time is read out in Korean time (UTC+9).
        val lookup = searchedAt?.atOffset(ZoneOffset.ofHours(9))
        // With no search time, the sources are framed as AI-provided references rather than live
        // results.
        val stamp = lookup?.let {
            "검색 조회 시점은 한국 시간 ${it.year}년 ${it.monthValue}월 ${it.dayOfMonth}일 ${it.hour}시 ${it.minute}분이에요."
        } ?: "AI가 제공한 참고 출처예요. 실시간 검색 결과는 아니에요."
        // Each source is read as its 1-based number, its title and only the host of its URL.
        val links = sources.mapIndexed { index, source ->
            "${index + 1}번, ${source.title}, ${URI(source.url).host}."
        }.joinToString(" ")
        return "$stamp $links 출처가 있다고 답변의 정확성이 보장되지는 않아요. 답변으로 돌아가려면 다시라고 해 주세요."
    }

    companion object {
        private val citation = Regex("""\[출처 (\d+)\]""")
        private val label = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")
        private val whitespace = Regex("\\s+")

        fun prepare(value: AiResult.Answer, mode: AiMode): AiAnswer? {
            if (value.text.isBlank() || value.text.length > 6000 ||
                !validText(value.text) || value.sources.size > 5
            ) {
                return null
            }
            // Drops invalid sources, then duplicates by normalized URL, so allSources can be
            // shorter than value.sources.
            val allSources = value.sources.mapNotNull { it.source() }
                .distinctBy { it.url }
            val cited = citation.findAll(value.text).toList()
            // Every [출처 n] marker must fall in 1..allSources.size; with three kept sources, [출처 4]
            // rejects the answer. If the text cites anything, no source may have been dropped,
            // since that would shift the numbering.
            if (cited.any { match ->
                    val number = match.groupValues[1].toIntOrNull() ?: return@any true
                    number !in 1..allSources.size
                } || cited.isNotEmpty() && allSources.size != value.sources.size
            ) {
                return null
            }
            // Accepts only a short ISO instant from 2000 up to the end of 2099; anything else
            // becomes null.
            val retrievedAt = value.retrievedAt
                ?.takeIf { it.length <= 40 }
                ?.let {
                    runCatching { Instant.parse(it) }.getOrNull()
                        ?.takeIf { time ->
                            time >= Instant.parse("2000-01-01T00:00:00Z") &&
                                time < Instant.parse("2100-01-01T00:00:00Z")
                        }
                }
            // Search mode or a reported search requires all three: a performed search, at least
            // one source and a valid time.
            if (mode == AiMode.SEARCH || value.searchPerformed) {
                if (!value.searchPerformed || allSources.isEmpty() || retrievedAt == null) return null
            }
            return AiAnswer(
                value.text.trim().splitPages(),
                allSources,
                retrievedAt.takeIf { value.searchPerformed },
            )
        }

        /**
         * Rejects unpaired surrogates and control characters other than newline, carriage return
         * and tab.
         */
        fun validText(text: String): Boolean {
            var index = 0
            while (index < text.length) {
                val character = text[index]
                if (character.isHighSurrogate()) {
                    if (index + 1 >= text.length || !text[index + 1].isLowSurrogate()) return false
                    index += 2
                    continue
                }
                if (character.isLowSurrogate()) return false
                if (character.isISOControl() && character !in "\n\r\t") return false
                index += 1
            }
            return true
        }

        // Keeps only https sources on a named (non-numeric) host with valid DNS labels.
        private fun AiSource.source(): AiSource? {
            if (url.length > 2048 || !validText(url) ||
                title.isBlank() || title.length > 100 || !validText(title)
            ) {
                return null
            }
            return try {
                val link = URI(url.trim())
                val host = link.host?.lowercase(Locale.ROOT) ?: return null
                if (link.scheme != "https" || link.rawUserInfo != null ||
                    link.port !in listOf(-1, 443) || !host.contains('.') ||
                    host.all { it.isDigit() || it == '.' } ||
                    host.contains(':') || !host.split('.').all { label.matches(it) }
                ) {
                    return null
                }
                // Collapses whitespace runs in the title and stores the normalized ASCII URL that
                // distinctBy compares.
                AiSource(
                    title.trim().replace(whitespace, " "),
                    link.normalize().toASCIIString(),
                )
            } catch (_: Exception) {
                // Malformed URIs end up here and yield null.
                null
            }
        }

        // Cuts the text into pages of at most 240 chars, preferring sentence ends or spaces
        // and never splitting a surrogate pair or a citation marker.
        private fun String.splitPages(): List<String> {
            val output = mutableListOf<String>()
            var cursor = 0
            while (cursor < length) {
                var target = minOf(cursor + 240, length)
                // Backs off one char so a page never ends between a surrogate pair.
                if (target < length && this[target - 1].isHighSurrogate() &&
                    this[target].isLowSurrogate()
                ) target -= 1
                if (target < length) {
                    // Looks for a break only after the first 80 chars of the page; e.g. a period
                    // at cursor+100 ends the page at cursor+101.
                    val punctuation = (cursor + 80 until target).lastOrNull { this[it] in ".!?。！？\n" }
                    val space = (cursor + 80 until target).lastOrNull { this[it].isWhitespace() }
                    target = punctuation?.plus(1) ?: space?.plus(1) ?: target
                }
                // If the cut falls inside a citation marker, cut before the marker so it moves
                // whole to the next page.
                val marker = citation.findAll(this, cursor)
                    .firstOrNull { target > it.range.first && target <= it.range.last }
                if (marker != null) target = marker.range.first
                substring(cursor, target).trim().takeIf { it.isNotEmpty() }?.let(output::add)
                cursor = target
                // Skips leading whitespace so the next page starts on visible text.
                while (cursor < length && this[cursor].isWhitespace()) cursor += 1
            }
            return output
        }
    }
}
