/*
 * Builds the Compose cards for the assistant feature: a preparation card that reports setup and
 * consent status, and an answer card that shows one part of a multi-part reading. Both cards keep
 * no state of their own. Everything they show comes from their parameters, and every button hands
 * its action back to a caller-supplied lambda. The answer card forwards fixed command strings
 * through onCommand and shows its body through answerText. answerText links citation markers to
 * entries in reading.sources, and AiButton gives the answer card's buttons one shared style.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galnoza.premier.core.TtsReadiness
import com.galnoza.premier.core.ai.AiReading
import com.galnoza.premier.device.AiProvider

@Composable
fun AiPreparationCard(
    microphone: Boolean,
    tts: TtsReadiness,
    busy: Boolean,
    configured: Boolean = false,
    consent: Boolean = false,
    provider: AiProvider = AiProvider.OPENAI,
    onSetup: () -> Unit = {},
    onInfo: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .35f)),
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "궁금한 건, 왕눈이에게",
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            // configured is checked before consent, so an unconfigured setup shows the
            // setup-needed line even when consent is already true. The saved-settings line appears
            // only when both flags are true.
            Text(
                text = when {
                    !configured -> "답변 연결 준비 필요"
                    !consent -> "질문 전송 동의 필요"
                    else -> "연결 설정 저장됨"
                },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
            )
            // Only GEMINI gets the text saying live web search is unavailable; every other
            // provider gets the search-capable wording.
            Text(
                text = if (provider == AiProvider.GEMINI) {
                    "\u201C하늘은 왜 파래?\u201D처럼 바로 물어보세요. 왕눈이가 답을 읽어드려요. 현재 무료 연결에는 실시간 웹 검색이 없어요."
                } else {
                    "\u201C서울 오늘 날씨 어때?\u201D처럼 바로 물어보세요. 연결 후에는 왕눈이가 필요할 때 검색하고 답을 읽어드려요."
                },
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            // provider.label is shown only once both configured and consent are true; otherwise
            // the card asks for the one-time setup.
            Text(
                text = if (configured && consent) {
                    "실제 연결은 질문으로 확인해요. 지금은 ${provider.label}를 이용해요."
                } else {
                    "처음 한 번 답변 연결과 전송 동의를 준비해 주세요. 시간·날짜·배터리는 연결 없이도 알려드려요."
                },
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            // The info action needs the microphone, TTS in READY and no pending work. The setup
            // button below only checks busy, so setup stays reachable without microphone or voice
            // output.
            Button(
                onClick = onInfo,
                enabled = microphone && tts == TtsReadiness.READY && !busy,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text("시간·날짜·배터리", fontSize = 17.sp) }
            OutlinedButton(
                onClick = onSetup,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text("답변 연결 준비", fontSize = 17.sp) }
            // The hint repeats the first two conditions of the info button but not busy, so it
            // explains a disabled button only when a permission or voice is missing.
            if (!microphone || tts != TtsReadiness.READY) {
                Text(
                    "음성 안내에는 마이크 허용과 한국어 음성 출력 준비가 필요해요.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
        }
    }
}

@Composable
fun AiAnswerCard(
    reading: AiReading,
    canCommand: Boolean,
    onCommand: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .4f)),
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // part and total are shown as given, for example "2 / 5", and the navigation buttons
            // below read them as 1-based.
            Text(
                "왕눈이 답변 · ${reading.part} / ${reading.total} 부분",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            Text(answerText(reading), fontSize = 21.sp, lineHeight = 33.sp)
            Text(
                if (canCommand) "다른 것도 바로 물어보세요. 다음, 다시, 출처 또는 그만이라고 해도 돼요."
                else "안내가 끝나고 준비 신호가 오면 말씀해 주세요.",
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            // With part 5 of 5 the next button is disabled, and with part 1 the previous button is
            // disabled. Every button also needs canCommand.
            AiButton("다음 부분", canCommand && reading.part < reading.total) { onCommand("다음") }
            AiButton("다시 듣기", canCommand) { onCommand("다시") }
            AiButton("이전 부분", canCommand && reading.part > 1) { onCommand("이전") }
            // Both the label and the enabled state depend on sourceCount, while answerText links
            // against the sources list itself.
            AiButton(if (reading.sourceCount > 0) "출처 듣기" else "출처 없음", canCommand && reading.sourceCount > 0) {
                onCommand("출처")
            }
            AiButton("새 질문", canCommand) { onCommand("새 질문") }
        }
    }
}

// Turns each "[출처 N]" marker into a link to the N-th source (1-based); unknown numbers stay plain text.
fun answerText(reading: AiReading): AnnotatedString = buildAnnotatedString {
    // start marks the first character after the last consumed marker, so the text between markers
    // is copied unchanged.
    var start = 0
    Regex("""\[출처 (\d+)\]""").findAll(reading.body).forEach { match ->
        append(reading.body.substring(start, match.range.first))
        // toIntOrNull yields null for a number too large for Int, and getOrNull(it - 1) yields
        // null for 0 or an index past the list. For example, a marker for source 3 with two
        // sources stays plain text.
        val source = match.groupValues[1].toIntOrNull()?.let { reading.sources.getOrNull(it - 1) }
        if (source == null) {
            append(match.value)
        } else withLink(
            LinkAnnotation.Url(
                url = source.url,
                styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
            ),
        ) { append(match.value) }
        // range.last is inclusive, so adding 1 resumes just past the closing bracket.
        start = match.range.last + 1
    }
    // This appends the text after the last marker. With no markers, the whole body is appended
    // here once.
    append(reading.body.substring(start))
}

/**
 * Buttons are full width with at least 56dp of height, the same sizing the preparation card gives
 * its buttons.
 */
@Composable
private fun AiButton(label: String, enabled: Boolean, action: () -> Unit) {
    OutlinedButton(
        onClick = action,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) { Text(label, fontSize = 17.sp) }
}
