/*
 * Renders a single practice card that introduces phone and text-message rehearsal with a virtual
 * partner and offers a start button. Two flags drive it: they pick one of three status messages
 * and decide whether the button can be pressed, and the caller's onStart runs only from that
 * button.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun PracticeCard(speechReady: Boolean, busy: Boolean, onStart: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .4f))) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("처음이라도, 편안하게", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, letterSpacing = 1.sp)
            // Marking the title as a heading lets screen-reader users jump to it when navigating
            // by headings.
            Text("전화·문자 사용 연습", fontSize = 23.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
            Text("가상 연습친구와 말해 보세요.\n실제 전화나 문자는 보내지 않아요.", fontSize = 16.sp, lineHeight = 25.sp)
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = .2f))
            Text("“전화 연습”  또는  “문자 연습”", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium, fontSize = 18.sp)
            Text("안내 듣기 → 준비 신호 → 말하기\n듣는 차례에 “취소해”로 멈출 수 있어요.", fontSize = 16.sp, lineHeight = 25.sp)
            // busy is checked before speechReady, so busy=true shows the "stop current voice
            // first" message even when speechReady is also true; only busy=false with
            // speechReady=false reaches the "prepare microphone and Korean voice" message.
            Text(
                if (busy) "진행 중인 음성을 멈춘 뒤 새 연습을 시작해요."
                else if (speechReady) "음성 준비가 됐어요. 연락처·전화·문자 권한 없이 연습할 수 있어요."
                else "마이크와 한국어 음성을 먼저 준비해 주세요. 연락처·전화·문자 권한은 필요 없어요.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            // Enabled only when both flags agree: speechReady=true, busy=false enables it;
            // speechReady=true, busy=true disables it, matching the status text above.
            Button(onStart, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = speechReady && !busy, shape = RoundedCornerShape(16.dp)) {
                // The icon has no content description because the button's text already labels it
                // for accessibility.
                Icon(Icons.Outlined.PlayArrow, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("가상 연습 시작하기")
            }
        }
    }
}
