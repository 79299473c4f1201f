/*
 * Ten phase constants, whose ordinals follow declaration order from IDLE.
 */
package com.galnoza.premier.core

enum class VoicePhase {
    IDLE,
    REQUEST,
    SELECTING,
    CONFIRMING,
    EXECUTING,
    DICTATING_SMS,
    CONFIRMING_SMS,
    LOADING_CONTACTS,
    DICTATING_KAKAO,
    CONFIRMING_KAKAO
}
