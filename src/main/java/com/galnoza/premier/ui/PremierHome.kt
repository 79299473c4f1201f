/*
 * Builds the home screen's Compose pieces: a dark Material theme from a fixed palette, a hero
 * header, a card that summarises device readiness for voice use, a live status card for the
 * current voice session, and an accessible settings switch row. PreparationCard takes a
 * DeviceReadiness and shows a status line and an explanation for its voiceStep; the explanation
 * text comes from the private explanation mapping. VoiceStatusCard takes a VoiceDisplay and
 * decides which pause or recovery buttons to show. The components read their colours from
 * MaterialTheme.colorScheme, so they take this palette only when placed inside PremierTheme.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galnoza.premier.R
import com.galnoza.premier.core.DeviceReadiness
import com.galnoza.premier.core.PreparationStep
import com.galnoza.premier.core.TtsReadiness
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.voice.VoiceDisplay

/**
 * Ink, Ink2, Gold and Cream are private to this file, while Muted and SafeGreen are internal, so
 * other files in the module can reuse them.
 */
private val Ink = Color(0xFF101B2D)
private val Ink2 = Color(0xFF1C2A40)
private val Gold = Color(0xFFE8C887)
private val Cream = Color(0xFFF6F2E8)
internal val Muted = Color(0xFFD7DEEA)
// A light green that stays readable on the dark Ink2 cards.
internal val SafeGreen = Color(0xFF8FD9A8)

/**
 * Maps the palette into a dark colour scheme. surfaceContainerHighest is set to Ink2 because
 * Material 3 filled cards take their container colour from that role, so every Card here renders
 * on Ink2.
 */
@Composable
fun PremierTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            onPrimary = Ink,
            background = Ink,
            surface = Ink2,
            onSurface = Cream,
            onSurfaceVariant = Muted,
            outline = Color(0xFF72819A),
            outlineVariant = Color(0xFF394C66),
            surfaceContainerHighest = Ink2,
        ),
        content = content,
    )
}

/**
 * Header block. The app name is marked as a heading for screen readers, and the image has a null
 * contentDescription, so accessibility services treat it as decorative.
 */
@Composable
fun PremierHero() {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = "GALNOZA  ·  PREMIER",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            letterSpacing = 2.sp,
        )
        Text(
            text = "말로하는 왕눈이",
            modifier = Modifier.semantics { heading() },
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.galnoza),
                contentDescription = null,
                modifier = Modifier.size(100.dp),
            )
            // weight(1f) gives this text column whatever row width is left after the fixed 100dp
            // image.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("“왕눈아.”", color = MaterialTheme.colorScheme.primary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "당신의 말을 듣는,\n다정한 동행",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                )
            }
        }
    }
}

/**
 * Readiness summary with one action button whose label and enabled state follow device.voiceStep.
 * importing defaults to false, so callers that never import a model file can leave it out.
 */
@Composable
fun PreparationCard(device: DeviceReadiness, busy: Boolean, importing: Boolean = false, onNext: () -> Unit) {
    val step = device.voiceStep
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("한 번 준비하면, 목소리로", Modifier.semantics { heading() }, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            // While voice is in use (busy) and TTS is still CHECKING, the three readiness lines
            // are replaced by a note that the check is paused. If busy is true and TTS is already
            // resolved, the normal lines still show.
            if (busy && device.tts == TtsReadiness.CHECKING) {
                Text("준비 상태 확인을 잠시 쉬고 있어요.", fontSize = 16.sp)
                Text("음성 사용이 끝나면 다시 확인해요.", fontSize = 16.sp)
            } else {
                // Only TEST and ASSISTANT get a specific label. Every other step, including
                // MICROPHONE and CHECKING, falls into the generic "needs checking" text.
                val status = when (step) {
                    PreparationStep.TEST -> "음성 연결 시험 가능"
                    PreparationStep.ASSISTANT -> "기본 어시스턴트 지정 필요"
                    else -> "확인이 필요해요"
                }
                Text("대화 준비 · $status", fontSize = 16.sp)
                Text("전화 준비 · ${if (device.callReady) "연락처·전화 권한 준비됨" else "준비가 필요해요"}", fontSize = 16.sp)
                Text("호출 준비 · ${if (device.wakeStartReady) "설정됨 · 실제 감지는 별도 시작" else "설정이 필요해요"}", fontSize = 16.sp)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
            // Order sets the priority: importing wins over busy, and busy wins over the step
            // explanation. For example, importing=true with busy=true shows the import message.
            val message = when {
                importing -> "모델 파일을 가져오고 있어요. 완료한 뒤 다음 준비를 진행해 주세요."
                busy -> "왕눈이가 음성을 사용 중이에요. 설정을 바꾸려면 먼저 잠시 쉬게 해 주세요."
                else -> explanation(device)
            }
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp, lineHeight = 25.sp)
            // Enabled only when all three hold: not busy, not importing, and the step is not
            // CHECKING. The button text comes from step.label, so the caller's onNext is expected
            // to act on that same step.
            Button(
                onClick = onNext,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = !busy && !importing && step != PreparationStep.CHECKING,
                shape = RoundedCornerShape(16.dp)
            ) { Text(step.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Live status card for the voice session. onRecovery is optional, and leaving it null hides the
 * recovery button.
 */
@Composable
fun VoiceStatusCard(state: VoiceDisplay, onRecovery: (() -> Unit)? = null, onPause: () -> Unit) {
    // A session counts as interruptible if any one of these is true: an active request, waiting
    // for a call, or a wake session this app owns.
    val hasInterruptibleSession = state.active || state.waitingForCall || state.wake.ownsWakeSession
    // Keyed on hasInterruptibleSession, so the semantics lambda is rebuilt only when that flag
    // flips. A polite live region is set only when no session is running, so screen readers
    // announce status changes while idle but not during an interruptible session.
    val accessibilityPoliteness = remember<SemanticsPropertyReceiver.() -> Unit>(hasInterruptibleSession) {
        {
            if (!hasInterruptibleSession) {
                liveRegion = LiveRegionMode.Polite
            }
        }
    }
    Card(Modifier.fillMaxWidth().semantics(properties = accessibilityPoliteness), shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (state.practice) {
                Text(
                    "사용 연습 · 실제 발신 없음",
                    Modifier.semantics { heading() },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(state.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // AI 응답을 읽어주는 중에는 상세 문구를 표시하지 않는다.
            if (state.aiReading == null) {
                Text(state.detail, fontSize = 17.sp, lineHeight = 26.sp)
            }
            if (state.canInterrupt) Text("지금은 음성으로 현재 요청을 중단할 수 있어요.", color = MaterialTheme.colorScheme.primary)
            // The pause button appears whenever any interruptible session exists, whatever the
            // title or detail text says.
            if (hasInterruptibleSession) {
                OutlinedButton(onClick = onPause, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), content = { Text("음성 잠시 쉬기") })
            }
            // Recovery needs all three: no interruptible session, wake status FAILED, and a
            // non-null callback. If a session is running, only the pause button shows.
            if (!hasInterruptibleSession && state.wake == WakeStatus.FAILED && onRecovery != null) {
                OutlinedButton(onClick = onRecovery, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), content = { Text("설정 다시 확인") })
            }
        }
    }
}

/**
 * This is an exhaustive when expression over PreparationStep with no else branch, so adding a new
 * step will not compile until it gets a sentence here.
 */
private fun explanation(device: DeviceReadiness): String = when (device.voiceStep) {
    PreparationStep.MICROPHONE -> "첫 단계예요. 왕눈이가 말을 들을 수 있도록 마이크를 허용해 주세요."
    PreparationStep.CHECKING -> "기기의 한국어 음성 출력을 확인하고 있어요. 녹음하거나 전화를 걸지 않아요."
    PreparationStep.ASSISTANT -> "기기의 어시스턴트 실행 동작으로 왕눈이를 시작하도록 지정해 주세요."
    PreparationStep.VOICE_OUTPUT -> "기기 내 한국어 글자 읽어주기 음성이 필요해요. 접근성 설정에서 준비한 뒤 돌아와 주세요."
    PreparationStep.TEST -> "음성 연결을 시험할 수 있어요. 시간·배터리·도움말에는 연락처·전화 권한이 필요 없어요. ‘왕눈아’ 호출 설정은 상세 설정에서 별도로 준비해요."
    // Uses the offline-recognizer message only when systemRecognition is true and onlineAllowed is
    // false. Every other combination gets the generic provider-check message.
    PreparationStep.RECOGNITION -> if (device.systemRecognition && !device.onlineAllowed) "기기 내 인식기가 없어요. 초기 설정에서 온라인 음성 인식 사용 여부를 직접 선택해 주세요."
    else "한국어 음성 인식 제공자를 확인해 주세요. 제공자 준비와 실제 인식 시험은 별도로 필요해요."
    PreparationStep.CONTACTS -> "전화할 분의 이름을 찾으려면 연락처 허용이 필요해요."
    PreparationStep.CALL_PERMISSION -> "상대방을 말로 확인한 뒤 전화를 요청하려면 전화 권한이 필요해요."
    PreparationStep.WAKE_ENGINE -> "‘왕눈아’로 부르려면 이 개발판의 호출 모델 설정이 필요해요. 설정 전에는 기기의 어시스턴트 실행 동작을 이용할 수 있어요."
}

/**
 * The whole row is the toggle target, at least 56dp tall, with Role.Switch. Tapping anywhere on it
 * calls onChanged with the inverted value.
 */
@Composable
fun SettingToggle(label: String, checked: Boolean, onChanged: (Boolean) -> Unit, enabled: Boolean = true) {
    // Keyed on checked, so the spoken on/off state description is rebuilt only when the value
    // changes.
    val accessibilityState = remember<SemanticsPropertyReceiver.() -> Unit>(checked) {
        {
            stateDescription = if (checked) "켜짐" else "꺼짐"
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChanged)
            .semantics(properties = accessibilityState),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        // The Switch has a null onCheckedChange and cleared semantics, so it only draws the state.
        // Input and announcements go through the row alone, which keeps screen readers from
        // stopping on two separate elements.
        Switch(checked, onCheckedChange = null, modifier = Modifier.clearAndSetSemantics { }, enabled = enabled)
    }
}
