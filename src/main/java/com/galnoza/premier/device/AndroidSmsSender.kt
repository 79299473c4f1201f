/*
 * Sends a single-part text message and reports SENT, FAILED, UNKNOWN, NOT_ALLOWED or TOO_LONG
 * through a callback. send() checks readiness, registers a receiver and a one-shot PendingIntent
 * for this send, stores an uncertain-send marker, arms a timeout and then hands the text to
 * SmsManager. The sent broadcast and the timeout both go through finishSend, where a generation
 * counter lets only the first one report. close() bumps that counter and tears down the receiver,
 * intent and timeout, so it also silences a send still in flight. A non-null receiver means a send
 * is in progress.
 */
package com.galnoza.premier.device

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.galnoza.premier.core.Contact
import com.galnoza.premier.core.SmsOutcome
import java.util.UUID

class AndroidSmsSender(
    context: Context,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : SmsSender {
    private val app = context.applicationContext
    /**
     * Goes up on every send and every close; a callback reports only while its ticket still equals
     * this value.
     */
    private var generation = 0L
    private var receiver: BroadcastReceiver? = null
    private var pending: PendingIntent? = null
    private var deadline: Runnable? = null

    override fun send(contact: Contact, body: String, result: (SmsOutcome) -> Unit) {
        val availability = SmsAccess.read(app)
        // A registered receiver means an earlier send is still in flight, so a second send is
        // refused rather than queued.
        if (receiver != null || !availability.ready ||
            !PhoneActions.isUnlocked(app) || !contact.isCallable
        ) return result(SmsOutcome.NOT_ALLOWED)
        // Blank bodies are reported as TOO_LONG too, and 70 characters is checked before
        // SmsManager is asked how it would split the text.
        if (body.isBlank() || body.length > 70) return result(SmsOutcome.TOO_LONG)
        val ticket = generation + 1
        generation = ticket
        var deadlineArmed = false
        try {
            @Suppress("DEPRECATION")
            val manager = SmsManager.getSmsManagerForSubscriptionId(availability.subscriptionId)
            // Only text that fits in one part is sent, so the single sent-intent covers the whole
            // message.
            if (manager.divideMessage(body).size != 1) return result(SmsOutcome.TOO_LONG)
            // A random action for each send keeps a late broadcast from an earlier send from
            // matching this receiver.
            val action = app.packageName + ".SMS_SENT." + UUID.randomUUID()
            val next = object : BroadcastReceiver() {
                override fun onReceive(unused: Context?, intent: Intent?) {
                    if (intent?.action != action) return
                    // The platform sets resultCode on the sent broadcast, and anything other than
                    // RESULT_OK counts as FAILED.
                    finishSend(ticket, result, if (resultCode == Activity.RESULT_OK) {
                        SmsOutcome.SENT
                    } else {
                        SmsOutcome.FAILED
                    })
                }
            }
            receiver = next
            ContextCompat.registerReceiver(
                app, next, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            pending = PendingIntent.getBroadcast(
                app, 0, Intent(action).setPackage(app.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
            )
            // Readiness is read again after the receiver is registered; if the phone locked or the
            // subscription changed meanwhile, everything is torn down and the send is refused.
            val postReadiness = SmsAccess.read(app)
            if (!PhoneActions.isUnlocked(app) || !postReadiness.ready ||
                postReadiness.subscriptionId != availability.subscriptionId) {
                close()
                return result(SmsOutcome.NOT_ALLOWED)
            }
            // The marker is stored before sending and cleared only on a definite SENT or FAILED,
            // so a send whose result is never learned stays marked; if the marker cannot be
            // stored, nothing is sent.
            if (!LocalSettings(app).markSmsUncertain()) {
                close()
                return result(SmsOutcome.NOT_ALLOWED)
            }
            // Reports UNKNOWN if no sent broadcast arrives in time.
            val expiry = Runnable { finishSend(ticket, result, SmsOutcome.UNKNOWN) }
            handler.postDelayed(expiry, DONE_TIMEOUT_MS)
            deadline = expiry
            deadlineArmed = true
            @Suppress("DEPRECATION")
            manager.sendTextMessage(
                contact.dialNumber, null, body, pending, null
            )
        } catch (failure: RuntimeException) {
            close()
            // Once the timeout is armed the message may already have gone out, so a failure is
            // reported as UNKNOWN and the marker stays set.
            result(if (deadlineArmed) SmsOutcome.UNKNOWN else SmsOutcome.NOT_ALLOWED)
        }
    }

    private fun finishSend(ticket: Long, result: (SmsOutcome) -> Unit,
        outcome: SmsOutcome) {
        // Example: a send takes ticket 5 and its broadcast wins; close() moves generation to 6, so
        // a later call with ticket 5 stops here.
        if (ticket != generation) return
        close()
        if (outcome == SmsOutcome.SENT || outcome == SmsOutcome.FAILED) {
            LocalSettings(app).clearSmsUncertainty()
        }
        result(outcome)
    }

    override fun close() {
        // Invalidates the in-flight ticket so that neither its broadcast nor its timeout can
        // report after this.
        generation += 1
        deadline?.let(handler::removeCallbacks)
        deadline = null
        pending?.cancel()
        pending = null
        val old = receiver
        receiver = null
        // Unregister errors are swallowed because the field has already been cleared.
        old?.let { runCatching { app.unregisterReceiver(it) } }
    }

    companion object {
        private const val DONE_TIMEOUT_MS = 45_000L
    }
}
