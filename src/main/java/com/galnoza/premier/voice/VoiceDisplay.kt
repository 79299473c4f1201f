/*
 * Immutable screen state for the voice feature. The defaults describe an idle, not-yet-prepared
 * state with wake disabled, every activity flag off and no AI reading.
 */
package com.galnoza.premier.voice

import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.core.ai.AiReading

data class VoiceDisplay(
    val title: String = "처음 한 번, 음성 사용 준비",
    val detail: String = "홈에서 호출 준비를 확인하고 시작해 주세요.",
    val active: Boolean = false,
    val wake: WakeStatus = WakeStatus.DISABLED,
    val waitingForCall: Boolean = false,
    val canInterrupt: Boolean = false,
    val sendingSms: Boolean = false,
    val practice: Boolean = false,
    val ai: Boolean = false,
    val aiReading: AiReading? = null,
    val aiListening: Boolean = false,
)
