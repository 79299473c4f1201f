/*
 * Holds two default-styled button contents for the home screen: one pauses 왕눈이 for a while, and
 * the other checks the call-up settings.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPremierHome {
    @JvmField
    val pauseLabel: @Composable RowScope.() -> Unit = { Text("왕눈이 잠시 쉬기") }

    @JvmField
    val checkWakeSetupLabel: @Composable RowScope.() -> Unit = { Text("호출 설정 확인하기") }
}
