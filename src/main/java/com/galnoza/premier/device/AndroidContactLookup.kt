/*
 * Runs each contact load as a task on one background thread, so requests run one after another in
 * order. Each request gets its own CancellationSignal, and the returned handle cancels it. A load
 * that finishes after cancellation drops its result. close stops the thread and interrupts the
 * load under way.
 */
package com.galnoza.premier.device

import android.content.Context
import android.os.CancellationSignal
import com.galnoza.premier.core.Contact
import java.util.concurrent.Executors

/**
 * Loads the phone's contacts off the main thread. A failed or cancelled load delivers nothing, so
 * the caller's own deadline reports that contacts couldn't be read.
 */
class AndroidContactLookup(context: Context) : ContactLookup {
    private val app = context.applicationContext
    private val worker = Executors.newSingleThreadExecutor()

    override fun request(result: (List<Contact>) -> Unit): ContactRequestHandle {
        val signal = CancellationSignal()
        worker.execute {
            val loaded = try {
                DeviceContacts.load(app, signal)
            } catch (_: RuntimeException) {
                return@execute
            }
            if (!signal.isCanceled) result(loaded)
        }
        return object : ContactRequestHandle {
            override fun cancel() = signal.cancel()
        }
    }

    override fun close() {
        worker.shutdownNow()
    }
}
