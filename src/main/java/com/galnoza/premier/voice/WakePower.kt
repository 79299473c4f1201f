/*
 * Holds a partial CPU wake lock while listening is active. It takes the lock with a 30-minute
 * timeout and re-acquires it every 25 minutes on the given handler, so the lock is refreshed
 * before it lapses.
 */
package com.galnoza.premier.voice

import android.content.Context
import android.os.Handler
import android.os.PowerManager

class WakePower(context: Context, private val handler: Handler) {
    private val lock = context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Galnoza:OfflineWake")
        .apply { setReferenceCounted(false) }
    private var active = false

    private val renew = object : Runnable {
        override fun run() {
            // Guards against a renewal that was already running when stop cleared the flag.
            if (!active) return
            lock.acquire(30 * 60 * 1000L)
            handler.postDelayed(this, 25 * 60 * 1000L)
        }
    }

    fun start() {
        if (active) return
        active = true
        renew.run()
    }

    fun stop() {
        active = false
        handler.removeCallbacks(renew)
        if (lock.isHeld) lock.release()
    }
}
