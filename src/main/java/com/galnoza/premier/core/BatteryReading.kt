/*
 * Pairs an optional battery percentage with a charge state, defaulting to UNKNOWN.
 */
package com.galnoza.premier.core

data class BatteryReading(
    val percent: Int?,
    val charge: ChargeState = ChargeState.UNKNOWN,
)
