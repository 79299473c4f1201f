/*
 * Contract for an offline wake session that can be started and stopped.
 */
package com.galnoza.premier.voice

import java.io.IOException

interface OfflineWakeSession {
    @Throws(IOException::class)
    fun start()
    fun stop()
}
