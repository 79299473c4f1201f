/*
 * Stores a single row-scoped button content that starts call and text-message practice, drawn at
 * 17 sp in semibold so the start action has more weight than plain text.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsPracticeCard {
    @JvmField
    val startLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        "전화·문자 연습 시작",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
}
