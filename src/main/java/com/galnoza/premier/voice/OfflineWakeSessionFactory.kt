/*
 * Creates offline wake sessions that report text to onResult and errors to onError.
 */
package com.galnoza.premier.voice

import java.io.IOException

interface OfflineWakeSessionFactory {
    @Throws(IOException::class)
    fun create(onResult: (String) -> Unit, onError: (Throwable) -> Unit): OfflineWakeSession
}
