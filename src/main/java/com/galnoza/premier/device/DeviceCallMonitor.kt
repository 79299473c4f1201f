/*
 * Reports whether a call is in progress, either on demand or as a stream of samples. read() checks
 * the audio mode first, then the phone-state permission, then TelecomManager, and maps any
 * exception to UNAVAILABLE. start() replaces any earlier listener, registers for phone-state
 * broadcasts when permitted and starts a one-second poll on the main looper. Both paths feed
 * sample(), which passes every reading to the listener, repeats included. close() clears the
 * listener, which also ends the poll loop.
 */
package com.galnoza.premier.device

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.galnoza.premier.core.CallSignal

class DeviceCallMonitor(private val context: Context) : CallMonitor {
    private val handler = Handler(Looper.getMainLooper())
    private var changed: ((CallSignal) -> Unit)? = null
    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(unused: Context?, intent: Intent?) {
            if (intent?.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) sample()
        }
    }
    private val poll = object : Runnable {
        override fun run() {
            sample()
            // Reschedules only while a listener is set, so clearing it in close() ends the loop
            // after the current run.
            if (changed != null) handler.postDelayed(this, 1_000L)
        }
    }

    override fun read(): CallSignal = try {
        val audio = context.getSystemService(AudioManager::class.java)
        // Any audio mode other than normal, such as an ongoing call, counts as BUSY even without
        // the phone-state permission.
        if (audio != null && audio.mode != AudioManager.MODE_NORMAL) CallSignal.BUSY
        else if (!PhoneActions.permitted(context, Manifest.permission.READ_PHONE_STATE)) CallSignal.UNAVAILABLE
        else context.getSystemService(TelecomManager::class.java)
            ?.let { if (it.isInCall) CallSignal.BUSY else CallSignal.IDLE }
            ?: CallSignal.UNAVAILABLE
    } catch (unused: SecurityException) {
        CallSignal.UNAVAILABLE
    } catch (unused: RuntimeException) {
        CallSignal.UNAVAILABLE
    }

    override fun start(changed: (CallSignal) -> Unit) {
        close()
        this.changed = changed
        if (PhoneActions.permitted(context, Manifest.permission.READ_PHONE_STATE)) {
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED
            )
            registered = true
        }
        // Runs synchronously, so the listener gets one reading before start() returns; after that
        // the poll repeats every second.
        poll.run()
    }

    private fun sample() = changed?.invoke(read())

    override fun close() {
        changed = null
        handler.removeCallbacks(poll)
        // The flag keeps close() from unregistering a receiver that was never registered, which
        // the platform rejects with an exception.
        if (registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }
}
