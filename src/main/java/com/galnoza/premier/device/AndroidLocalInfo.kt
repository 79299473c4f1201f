/*
 * Turns the battery service's capacity and status into a BatteryReading and pairs it with the
 * current time in a LocalInfoSnapshot; without a battery service the percent is null and the
 * charge is UNKNOWN.
 */
package com.galnoza.premier.device

import android.content.Context
import android.os.BatteryManager
import com.galnoza.premier.core.BatteryReading
import com.galnoza.premier.core.ChargeState
import com.galnoza.premier.core.LocalInfoQuery
import com.galnoza.premier.core.LocalInfoSnapshot
import java.time.ZonedDateTime

/** Reads the phone's clock and battery for the time, date and battery answers. */
class AndroidLocalInfo(private val context: Context) {
    fun read(query: LocalInfoQuery): LocalInfoSnapshot {
        val battery = context.getSystemService(BatteryManager::class.java)
        // getIntProperty answers Integer.MIN_VALUE for a property the phone can't report.
        val percent = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it != Int.MIN_VALUE }
        // Both DISCHARGING and NOT_CHARGING read as NOT_CHARGING; any other status, such as
        // unknown, is UNKNOWN.
        val charge = when (battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> ChargeState.CHARGING
            BatteryManager.BATTERY_STATUS_FULL -> ChargeState.FULL
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> ChargeState.NOT_CHARGING
            else -> ChargeState.UNKNOWN
        }
        // now() uses the system default zone, so answers follow the phone's time zone.
        return LocalInfoSnapshot(ZonedDateTime.now(), BatteryReading(percent, charge))
    }
}
