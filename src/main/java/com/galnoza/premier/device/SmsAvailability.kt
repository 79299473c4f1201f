/*
 * Pairs a preparation step with a subscription id that defaults to invalid.
 */
package com.galnoza.premier.device

import android.telephony.SubscriptionManager

data class SmsAvailability(
    val step: SmsPreparation,
    val subscriptionId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID,
) {
    val ready: Boolean
        get() = step == SmsPreparation.READY
}
