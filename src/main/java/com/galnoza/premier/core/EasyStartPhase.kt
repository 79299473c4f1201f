/*
 * Phases of the easy-start flow, from IDLE through permission and readiness checks to STARTED or
 * PAUSED.
 */
package com.galnoza.premier.core

enum class EasyStartPhase {
    IDLE,
    PERMISSION,
    DENIED,
    SETTINGS,
    PREPARING,
    CHECKING,
    TTS,
    RECOGNITION,
    READY,
    STARTED,
    PAUSED,
    ERROR,
}
