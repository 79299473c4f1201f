/*
 * Text-to-speech readiness: still checking, ready or unavailable.
 */
package com.galnoza.premier.core

enum class TtsReadiness {
    CHECKING, READY, UNAVAILABLE
}
