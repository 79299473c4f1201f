/*
 * Charging status carried by BatteryReading, with UNKNOWN as its default.
 */
package com.galnoza.premier.core

enum class ChargeState { CHARGING, FULL, NOT_CHARGING, UNKNOWN }
