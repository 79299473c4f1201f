/*
 * Stores a single 17 sp row-scoped button content for the setting that keeps the call-up working
 * while the phone is locked.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLockScreenCard {
    @JvmField
    val keepWakeLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        "잠금 중 호출 유지 설정",
                        fontSize = 17.sp,
                    )
                }
}
