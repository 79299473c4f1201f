/*
 * Bundles AI availability, consent and lock settings; defaults are pending, unconsented and
 * unlocked.
 */
package com.galnoza.premier.core.ai

data class AiAccess(
    val availability: AiAvailability = AiAvailability.API_PENDING,
    val consent: Boolean = false,
    val unlocked: Boolean = true,
    val allowWhileLocked: Boolean = false,
)
