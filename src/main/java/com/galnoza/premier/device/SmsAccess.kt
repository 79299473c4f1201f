/*
 * Works out whether an SMS can be sent now, returning the first unmet requirement in a fixed
 * order: telephony feature, active assistant service, SEND_SMS permission, then a usable default
 * SMS subscription. For example, a device without the feature reports UNSUPPORTED even if the
 * permission is also missing.
 */
package com.galnoza.premier.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager

import com.galnoza.premier.assistant.PremierAssistantService

object SmsAccess {
    fun read(context: Context): SmsAvailability {
        return try {
            val featureName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    PackageManager.FEATURE_TELEPHONY_MESSAGING
                else PackageManager.FEATURE_TELEPHONY
            if (!context.packageManager.hasSystemFeature(featureName)) {
                return SmsAvailability(SmsPreparation.UNSUPPORTED)
            }
            if (!PremierAssistantService.active(context)) {
                return SmsAvailability(SmsPreparation.ASSISTANT)
            }
            if (!PhoneActions.permitted(context, Manifest.permission.SEND_SMS)) {
                return SmsAvailability(SmsPreparation.PERMISSION)
            }
            val subscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
            // Int.MAX_VALUE is the placeholder for "default subscription", not a real one.
            if (subscriptionId < 0 || subscriptionId == Int.MAX_VALUE) {
                return SmsAvailability(SmsPreparation.SIM)
            }
            SmsAvailability(SmsPreparation.READY, subscriptionId)
        } catch (_: RuntimeException) {
            SmsAvailability(SmsPreparation.UNAVAILABLE)
        }
    }
}
