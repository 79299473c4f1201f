/*
 * Renders the lock-screen conversation settings card. The caller holds all state: it passes the
 * toggle value and the battery-exemption flag, and it receives changes through onChange and
 * onBattery. The card never changes either flag itself, so the exemption text switches only when
 * the caller recomposes with batteryExempt true.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LockScreenCard(enabled: Boolean, batteryExempt: Boolean, onChange: (Boolean) -> Unit, onBattery: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The heading semantics let accessibility services treat this title as a section
            // heading.
            Text("화면이 꺼져도 함께해요", modifier = Modifier.semantics { heading() }, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            // The value and callback pass straight through to SettingToggle.
            SettingToggle("잠금 중 일반 대화", enabled, onChange)
            Text("호출이 켜져 있으면 잠긴 화면에서도 질문·검색·시간·배터리를 말로 이용해요. 전화·문자·연락처는 잠금을 푼 뒤 다시 요청해 주세요.", fontSize = 16.sp, lineHeight = 25.sp)
            Text("주변 사람도 호출할 수 있고 답변을 들을 수 있어요. 개인적인 질문은 잠금 중 대화를 끄고 이용해 주세요.", fontSize = 14.sp, lineHeight = 23.sp)
            // Only one branch shows: true gives a status line, and false gives the explanation and
            // the button.
            if (batteryExempt) Text("절전 제외 설정됨 · 장시간 호출 대기 준비", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
            else {
                Text("오래 화면을 끄면 휴대폰 절전 기능이 호출을 멈출 수 있어요. 처음 한 번 아래 설정에서 허용해 주세요.", fontSize = 16.sp, lineHeight = 25.sp)
                // heightIn keeps the button at least 56 dp tall.
                OutlinedButton(onClick = onBattery, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("잠금 대기 위해 절전 제외") }
            }
            Text("처음 시작과 재부팅·앱 강제 종료 뒤에는 앱을 열어 시작해 주세요. 통화 중에는 호출을 쉬어요. 호출 대기는 배터리를 사용해요.", fontSize = 14.sp, lineHeight = 23.sp)
        }
    }
}
