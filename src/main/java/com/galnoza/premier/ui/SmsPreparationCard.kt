/*
 * Shows a card that walks the user through getting voice-driven SMS sending ready, picking a
 * status line and button label from availability.step and, at the ready step, from voiceReady. The
 * card keeps no state of its own: the caller passes in every flag and only learns of a button tap
 * through onNext, which must take the next step.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnoza.premier.device.SmsAvailability
import com.galnoza.premier.device.SmsPreparation

@Composable
fun SmsPreparationCard(
    availability: SmsAvailability,
    voiceReady: Boolean,
    busy: Boolean,
    uncertain: Boolean,
    onNext: () -> Unit
) {
    // Each step becomes a (status text, button label) pair. Because this when is used as a value
    // and has no else branch, any new step needs a branch here.
    val (title, action) = when (availability.step) {
        SmsPreparation.UNSUPPORTED -> "이 기기에서는 SMS 전송 기능을 확인하지 못했어요. 전화 등 다른 준비는 계속할 수 있어요." to "SMS 지원 확인 필요"
        SmsPreparation.ASSISTANT -> "왕눈이를 기본 어시스턴트로 지정한 뒤 문자 권한을 준비해요." to "문자용 어시스턴트 준비하기"
        SmsPreparation.PERMISSION -> "직접 확인한 문자만 보낼 수 있도록 문자 전송 권한을 허용해 주세요. 받은 문자를 읽는 권한은 요청하지 않아요." to "문자 권한 허용하기"
        SmsPreparation.SIM -> "기기 설정에서 기본 문자 SIM을 선택해 주세요. 왕눈이가 임의로 SIM을 고르지 않아요." to "SIM 설정 확인하기"
        // READY keeps one label but switches text: without voiceReady it sends the user to the
        // microphone, voice and contacts setup shown above, and the button stays disabled.
        SmsPreparation.READY -> (if (voiceReady) {
            "문자 권한과 기본 SIM 설정을 확인했어요. 음성으로 내용을 읽고 확인한 뒤 전송해요."
        } else {
            "문자 설정을 확인했어요. 위의 마이크·음성·연락처 준비를 먼저 마쳐 주세요."
        }) to "문자 음성 대화 시작"
        SmsPreparation.UNAVAILABLE -> "문자 준비 상태를 확인하지 못했어요. 기기 설정을 확인하고 다시 검사해 주세요." to "문자 준비 다시 확인"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .35f))
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Marking this as a heading lets screen readers announce it as the card's title.
            Text("문자도, 말로 끝까지", fontSize = 23.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.semantics { heading() })
            Text("받을 분 → 내용 → 다시 확인", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("“큰딸에게 문자 보내줘”\n내용을 들은 뒤 “보내줘”라고 확인해요.", fontSize = 17.sp, lineHeight = 27.sp)
            HorizontalDivider()
            Text(title, fontSize = 16.sp, lineHeight = 25.sp)
            // The uncertain flag adds a warning that the last message's delivery was not
            // confirmed, so the user checks the messaging app before resending the same text.
            if (uncertain) Text(
                "이전 문자의 발송 결과를 확인하지 못했어요. 같은 내용을 다시 보내기 전에 문자 앱에서 확인해 주세요.",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                lineHeight = 25.sp
            )
            Text(
                "한글 기준 70자 이내의 짧은 SMS 한 건부터 지원해요. 일부 이모지는 더 길게 셀 수 있어요. 통신사 요금이 발생할 수 있어요.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 23.sp
            )
            // The button is disabled when busy, when the step is UNSUPPORTED, or when the step is
            // READY and voiceReady is false. For example, SIM with voiceReady false stays enabled,
            // and so does UNAVAILABLE, so a recheck can run.
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !busy && availability.step != SmsPreparation.UNSUPPORTED && (availability.step != SmsPreparation.READY || voiceReady), shape = RoundedCornerShape(16.dp)) { Text(action, fontSize = 17.sp) }
        }
    }
}
