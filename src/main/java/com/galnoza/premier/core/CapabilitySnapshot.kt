/*
 * Capability flags; by default only SMS and locked use are off.
 */
package com.galnoza.premier.core

data class CapabilitySnapshot(
    val canCall: Boolean = true,
    val unlocked: Boolean = true,
    val canSendSms: Boolean = false,
    val canReadContacts: Boolean = true,
    val allowWhileLocked: Boolean = false,
)
