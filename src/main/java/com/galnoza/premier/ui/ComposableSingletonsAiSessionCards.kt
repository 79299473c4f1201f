/*
 * Supplies two fixed 17 sp button contents for an AI session card: one starts talking with 왕눈이 and
 * the other opens the answer-connection setup.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAiSessionCards {
    @JvmField
    val talkLabel: @Composable RowScope.() -> Unit = {
                Text(
                    "왕눈이와 말하기",
                    fontSize = 17.sp,
                )
            }

    /**
     * Same size and weight as the talk label, so both buttons read alike.
     */
    @JvmField
    val setupLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        "답변 연결 설정",
                        fontSize = 17.sp,
                    )
                }
}
