/*
 * Holds the fixed button contents for an easy-start card. They cover resuming setup, consenting
 * and starting, and showing the AI transfer notice. They also cover starting with phone features
 * only, opening the microphone, speech-recognition and Korean read-aloud settings, and withdrawing
 * AI and online voice consent.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsEasyStartCard {
    @JvmField
    val resumeLabel: @Composable RowScope.() -> Unit = {
                Text(
                    "왕눈이 시작 · 이어서 준비",
                    fontSize = 20.sp,
                )
            }

    /**
     * The only bold label here, at 20 sp like the resume label, so the consent-and-start choice
     * stands out most.
     */
    @JvmField
    val consentStartLabel: @Composable RowScope.() -> Unit = {
                Text(
                    "동의하고 왕눈이 시작",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

    @JvmField
    val showConsentLabel: @Composable RowScope.() -> Unit = { Text("AI 간편 시작과 전송 안내 보기") }

    /**
     * At 17 sp, the phone-only start sits visually below the two 20 sp start buttons.
     */
    @JvmField
    val localStartLabel: @Composable RowScope.() -> Unit = {
                Text(
                    "휴대폰 기능만 시작",
                    fontSize = 17.sp,
                )
            }

    /**
     * This and the labels below use the default text style, as secondary settings and withdrawal
     * actions.
     */
    @JvmField
    val appSettingsLabel: @Composable RowScope.() -> Unit = { Text("앱 설정에서 마이크 허용") }

    @JvmField
    val voiceSettingsLabel: @Composable RowScope.() -> Unit = { Text("휴대폰 음성 인식 설정 열기") }

    @JvmField
    val ttsSettingsLabel: @Composable RowScope.() -> Unit = { Text("한국어 읽어주기 설정 열기") }

    @JvmField
    val withdrawLabel: @Composable RowScope.() -> Unit = { Text("AI·온라인 음성 동의 철회") }
}
