/*
 * Builds one fixed Compose content block for an info card about asking the phone, by voice, for
 * the time, date and battery level. Its padded column starts with a small caption and a heading.
 * Three example questions follow, then a faint divider. Two explanatory lines close it. The first
 * says the phone's own clock, date and battery are read with no AI connection. The second, smaller
 * and muted, lists the microphone, Korean voice and voice-conversation steps needed first and
 * notes that contacts and phone permissions are not required.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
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

internal object ComposableSingletonsLocalInfoCard {
    @JvmField
    val localInfoContent: @Composable ColumnScope.() -> Unit = {
                Column(
                    modifier = Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // 13 sp with 1 sp letter spacing marks this as a caption above the heading.
                    Text(
                        "일상도, 목소리로",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        letterSpacing = 1.sp,
                    )
                    // Heading semantics let screen readers jump to the card title.
                    Text(
                        "말로 확인하는 내 휴대폰",
                        modifier = Modifier.semantics { heading() },
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The three sample questions share primary colour, 19 sp and a 28 sp line
                    // height so they read as one group.
                    Text(
                        "“지금 몇 시야?”",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 19.sp,
                        lineHeight = 28.sp,
                    )
                    Text(
                        "“오늘 며칠이야?”",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 19.sp,
                        lineHeight = 28.sp,
                    )
                    Text(
                        "“배터리 얼마나 남았어?”",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 19.sp,
                        lineHeight = 28.sp,
                    )
                    // Primary colour at 0.2 alpha keeps the rule faint against the card.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                    )
                    Text(
                        "휴대폰에 설정된 시간·날짜와 현재 배터리를 읽어요. 조회에 AI 연결은 필요 없어요.",
                        fontSize = 16.sp,
                        lineHeight = 25.sp,
                    )
                    // At 14 sp in onSurfaceVariant, this setup note is the least prominent line in
                    // the card.
                    Text(
                        "마이크와 한국어 음성을 준비하고, 음성 대화를 시작한 뒤 물어보세요. 연락처·전화 권한은 필요 없어요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                    )
                }
            }
}
