/*
 * Renders the one-tap start card as a Compose Material 3 card: a heading, an optional status
 * message, a progress bar, and start and settings buttons chosen from the flags passed in. The
 * card keeps no state of its own except a remembered reveal flag. Every action goes back to the
 * caller through the callback parameters, so the caller owns phase, message and the flags and
 * recomposes the card when they change. busy hides the whole button group, while working leaves it
 * visible but disables only the start buttons. phase picks the settings shortcut, and aiConsent
 * alone decides whether the withdraw button appears.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnoza.premier.core.EasyStartPhase

/**
 * For example, busy=true, working=false and aiConsent=true shows the heading, the instructions,
 * any message and the withdraw button as the only action.
 */
@Composable
fun EasyStartCard(
    phase: EasyStartPhase,
    message: String,
    working: Boolean,
    busy: Boolean,
    canResume: Boolean,
    customConnection: Boolean,
    aiConsent: Boolean,
    onAi: () -> Unit,
    onLocal: () -> Unit,
    onResume: () -> Unit,
    onAppSettings: () -> Unit,
    onVoiceSettings: () -> Unit,
    onTtsSettings: () -> Unit,
    onWithdraw: () -> Unit,
) {
    // When resuming is possible, the AI consent details stay hidden until the
    // user taps the text button that reveals them.
    var consentRevealed by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The heading text changes with busy, and the heading semantics let screen-reader
            // users jump straight to it.
            Text(
                text = if (busy) "왕눈이가 함께하고 있어요" else "버튼 한 번으로 시작해요",
                modifier = Modifier.semantics { heading() },
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("마이크만 허용하면 자동으로 준비해요.", fontSize = 17.sp, lineHeight = 27.sp)
            // An empty message renders nothing rather than a blank line.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    // The message is announced politely, except while busy or
                    // once the start phase has been reached.
                    modifier = Modifier.semantics {
                        if (!busy && phase != EasyStartPhase.STARTED) {
                            liveRegion = LiveRegionMode.Polite
                        }
                    },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 18.sp,
                    lineHeight = 28.sp,
                )
            }
            // The indeterminate indicator carries its own label so TalkBack
            // announces that setup is in progress.
            if (working) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) {
                        contentDescription = "왕눈이가 시작 준비 중"
                    },
                )
            }
            // Everything in this block is skipped while busy, so busy wins over working, canResume
            // and phase.
            if (!busy) {
                if (canResume) {
                    // With aiConsent the hint says the saved answer connection and consent
                    // settings are used; without it, the hint says consent is off and phone
                    // features are used.
                    Text(
                        text = if (aiConsent) "저장된 답변 연결과 동의 설정으로 시작해요."
                            else "질문 전송 동의가 꺼져 있어요. 휴대폰 기능으로 시작해요.",
                        fontSize = 15.sp, lineHeight = 24.sp,
                    )
                    // Disabled while working, so onResume cannot fire while setup is running.
                    Button(
                        onClick = onResume,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                        enabled = !working,
                    ) { Text("마이크 허용하고 바로 시작") }
                }
                // The consent text and the AI button show when resuming is not possible, or after
                // the reveal button is tapped. consentRevealed is never reset here, so the reveal
                // lasts as long as this card stays in composition.
                if (canResume && !consentRevealed) {
                    TextButton(
                        onClick = { consentRevealed = true },
                        enabled = !working,
                    ) { Text("또는, 텍스트와 음성만 켜서 시작", fontSize = 15.sp, lineHeight = 24.sp) }
                } else {
                    // Reached when canResume is false or consentRevealed is true; for example,
                    // canResume=true after the reveal tap shows both the resume button and this
                    // consent section.
                    Text(
                        text = "질문 글은 왕눈이 서버를 거쳐 Google·Tavily에 전송돼요. Google 무료 서비스는 질문을 개선에 사용할 수 있어요. 기기 내 인식이 없으면 음성이 휴대폰 인식 제공자에게 전송돼요. 개인정보는 말하지 마세요.",
                        fontSize = 16.sp,
                        lineHeight = 25.sp,
                    )
                    // customConnection changes only this explanation, which says the current
                    // connection will be switched to the default server; onAi is wired the same
                    // way either way.
                    Text(
                        text = if (customConnection) "간편 시작을 선택하면 현재 연결을 왕눈이 기본 서버로 바꿔요. PC 연결이 필요 없어요."
                            else "PC 연결이나 API 키 없이 사용할 수 있어요. 인터넷 연결과 무료 사용 한도가 적용돼요.",
                        fontSize = 15.sp,
                        lineHeight = 24.sp,
                    )
                    Button(
                        onClick = onAi,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                        enabled = !working,
                    ) { Text("동의하고 AI 답변을 켜기") }
                }
                // The local start button appears in every non-busy state, whatever canResume or
                // consent is.
                OutlinedButton(
                    onClick = onLocal,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    enabled = !working,
                ) { Text("텍스트와 음성으로 시작") }
                // The three phase checks test different values, so at most one settings shortcut
                // shows. Unlike the start buttons, these stay enabled while working.
                if (phase == EasyStartPhase.SETTINGS) {
                    OutlinedButton(
                        onClick = onAppSettings,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) { Text("앱 알림 설정 열기") }
                }
                if (phase == EasyStartPhase.RECOGNITION) {
                    OutlinedButton(
                        onClick = onVoiceSettings,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) { Text("음성 인식 설정 열기") }
                }
                if (phase == EasyStartPhase.TTS) {
                    OutlinedButton(
                        onClick = onTtsSettings,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) { Text("음성 읽기 설정 열기") }
                }
            }
            // This sits outside the busy check, so consent can be withdrawn even while busy or
            // working.
            if (aiConsent) {
                TextButton(
                    onClick = onWithdraw,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text("질문 전송 동의 끊기") }
            }
            // This instruction and the two texts after it render in every state.
            Text(
                text = "준비 뒤 ‘왕눈아’라고 부르고, 응답과 진동을 기다린 뒤 말씀해 주세요.",
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            Text(
                text = "잠금 중 일반 대화는 기본으로 켜져 있어요. 화면이 꺼져도 질문할 수 있고 주변 사람도 답변을 들을 수 있어요. 아래에서 끌 수 있어요.",
                fontSize = 15.sp,
                lineHeight = 24.sp,
            )
            Text(
                text = "첫 준비는 잠시 걸릴 수 있어요. 앱 강제 종료나 휴대폰 재부팅 뒤에는 앱을 열고 시작 버튼을 다시 눌러 주세요.",
                fontSize = 14.sp,
                lineHeight = 23.sp,
            )
        }
    }
}
