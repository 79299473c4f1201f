/*
 * Shows an on-device wake-word card with a status line, one action button and fixed usage notes.
 * Four flags are derived from `VoiceDisplay` and `DeviceReadiness`: listening, manually busy,
 * preparing and ready. Ordered `when` blocks turn those flags into the button label and the status
 * text. The button calls `onStop`, `onStart` or `onPrepare`, depending on the same flags at click
 * time.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnoza.premier.core.DeviceReadiness
import com.galnoza.premier.core.PreparationStep
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.voice.VoiceDisplay

/** 홈 화면의 무료 ‘왕눈아’ 호출 제어 카드입니다. */
@Composable
fun WakeHomeCard(
    device: DeviceReadiness,
    state: VoiceDisplay,
    importing: Boolean,
    onPrepare: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val listening = state.wake.ownsWakeSession
    // Waiting for a call counts as busy, so either condition blocks starting a new wake session.
    val manualBusy = state.active || state.waitingForCall
    val preparing = importing
    val ready = device.wakeStartReady
    // Branch order sets priority. For example, with listening false and manualBusy true, the label
    // reads as a start action, but `enabled` below is false, so the button shows "start" while
    // greyed out.
    val actionLabel = when {
        listening -> "음성 호출 끄기"
        preparing -> "호출 모델 준비 중"
        manualBusy -> "‘왕눈아’ 호출 시작"
        ready -> "‘왕눈아’ 호출 시작"
        device.wakeStep == PreparationStep.MICROPHONE -> "호출용 마이크 허용하기"
        device.wakeStep == PreparationStep.CHECKING -> "호출 준비 확인 중"
        else -> "호출 준비 확인하기"
    }
    // The RECOVERING check comes first, so it wins over every other case. `waitingForCall` is
    // tested before `manualBusy` because `manualBusy` also covers it, and putting it later would
    // hide its own message.
    val status = when {
        state.wake == WakeStatus.RECOVERING -> "복구 중 · 아직 호출을 듣지 못해요"
        listening -> "켜짐 · 부르기를 기다리고 있어요"
        state.waitingForCall -> "통화 상태 확인 중 · 호출 감지를 쉬고 있어요"
        manualBusy -> "대화 중 · 새 호출 시작을 쉬고 있어요"
        preparing -> "호출 모델을 준비하고 있어요"
        ready -> "꺼짐 · 호출을 시작할 수 있어요"
        else -> "꺼짐 · ${device.wakeStep.label}"
    }
    // Stopping stays possible whenever listening is true. Otherwise the button is blocked during
    // manual activity, model import or the CHECKING step. Example: listening false, importing true
    // gives false.
    val enabled = listening ||
        (!manualBusy && !preparing && device.wakeStep != PreparationStep.CHECKING)
    // The click handler is kept across recompositions and rebuilt only when the device state, the
    // listening flag or a callback changes. This prevents a stale `device` from choosing between
    // start and prepare.
    val toggle = remember(device, listening, onStart, onStop, onPrepare) {
        {
            when {
                listening -> onStop()
                device.wakeStartReady -> onStart()
                else -> onPrepare()
            }
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)),
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Heading semantics let accessibility services announce the title as a heading.
            Text(
                text = "무료 ‘왕눈아’ 호출",
                modifier = Modifier.semantics { heading() },
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = status,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "휴대폰 안에서 호출어를 감지해요. 호출에는 별도 키나 체험 기간이 없어요.",
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            Text(
                text = "‘왕눈아’라고 짧게 부르고, 응답과 준비 신호 뒤에 말씀해 주세요.",
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            // The `heightIn` minimum keeps the button at least 56dp tall even with short labels.
            Button(
                onClick = toggle,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                enabled = enabled,
                shape = RoundedCornerShape(16.dp),
            ) {
                Text(
                    text = actionLabel,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.20f),
            )
            // This line and the texts below it are fixed guidance that does not depend on the wake
            // or device state.
            Text(
                text = "듣는 차례에 이렇게 말해요",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "‘그만’은 현재 대화를 마쳐요. 호출이 켜져 있으면 대기로 돌아가요.",
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            Text(
                text = "호출까지 끄려면 ‘왕눈아’로 부르고, 응답과 준비 신호 뒤에 ‘호출 꺼 줘’라고 말씀하세요.",
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
            // This text describes releasing the model from memory on stop while keeping the stored
            // file. The card only states this and performs no such work itself.
            Text(
                text = "호출을 끄면 모델 메모리를 정리해요. 저장된 모델 파일은 남아 있어 다음 시작 전에 기기에서 다시 준비할 수 있어요.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 23.sp,
            )
            Text(
                text = "시험 기능 · 주변 소리와 기기에 따라 인식이 달라질 수 있고, 호출 대기는 배터리를 사용해요.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 23.sp,
            )
        }
    }
}
