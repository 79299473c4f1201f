/*
 * Contract for reading call state once, or continuously until close().
 */
package com.galnoza.premier.device

import com.galnoza.premier.core.CallSignal

interface CallMonitor {
    fun read(): CallSignal
    fun start(changed: (CallSignal) -> Unit)
    fun close()
}
