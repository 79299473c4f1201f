/*
 * Holds fixed Compose text slots for an answer-connection form: labels and a placeholder for the
 * server address and phone token fields, plus contents for the save and clear buttons.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAiConnectionCard {
    @JvmField
    val endpointLabel: @Composable () -> Unit = { Text("왕눈이 서버 주소") }

    @JvmField
    val endpointPlaceholder: @Composable () -> Unit = { Text("https://서버주소") }

    @JvmField
    val tokenLabel: @Composable () -> Unit = { Text("휴대폰 연결 토큰") }

    /**
     * The RowScope receiver lets this and the clear label fill a button's content slot, while the
     * plain lambdas above suit text-field label slots.
     */
    @JvmField
    val saveLabel: @Composable RowScope.() -> Unit = { Text("답변 연결 저장") }

    @JvmField
    val clearLabel: @Composable RowScope.() -> Unit = { Text("답변 연결 지우기") }
}
