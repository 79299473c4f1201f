/*
 * Provides two fixed Compose content blocks that are each stored once on an object, so callers
 * pass the same lambda instance every time instead of building a new one. The first is a padded
 * notice column. It says AI chat and search are not yet usable while the official API for the
 * government's "모두의 AI" service is being checked. The second is a larger-text label for a
 * next-part button.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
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

internal object ComposableSingletonsAiReaderDesign {
    /**
     * The ColumnScope receiver lets this fill a card-style content slot; the inner Column adds its
     * own 22 dp padding and 16 dp gaps between children.
     */
    @JvmField
    val governmentAiPendingContent: @Composable ColumnScope.() -> Unit = {
                Column(
                    modifier = Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        "모두의 AI 연결 준비",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 14.sp,
                    )
                    // Heading semantics let screen readers jump straight to this title, and 24 sp
                    // bold makes it the visual title too.
                    Text(
                        "공식 API 확인 중",
                        modifier = Modifier.semantics { heading() },
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "아직 AI 대화·검색을 사용할 수 없어요.",
                        fontSize = 18.sp,
                        lineHeight = 28.sp,
                    )
                    // Separates the short status lines above from the longer explanation and
                    // fallback hint below.
                    HorizontalDivider()
                    Text(
                        "정부 ‘모두의 AI’의 외부 앱 연결 방법과 무료 이용 조건을 확인하고 있어요.",
                        fontSize = 16.sp,
                        lineHeight = 25.sp,
                    )
                    // The muted onSurfaceVariant colour sets this pointer to the existing call,
                    // message and practice features apart from the main explanation.
                    Text(
                        "전화·문자와 사용 연습은 기존 기능으로 이용해 주세요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp,
                        lineHeight = 25.sp,
                    )
                }
            }

    /**
     * Row-scoped so it can be a button's content; 18 sp matches the notice's main status line.
     */
    @JvmField
    val nextPartLabel: @Composable RowScope.() -> Unit = {
            Text(
                "다음 부분",
                fontSize = 18.sp,
            )
        }
}
