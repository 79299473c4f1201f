/*
 * Captured phone state, where either field is null if it could not be read.
 */
package com.galnoza.premier.core

import java.time.ZonedDateTime

data class LocalInfoSnapshot(
    val dateTime: ZonedDateTime? = null,
    val battery: BatteryReading? = null,
)
