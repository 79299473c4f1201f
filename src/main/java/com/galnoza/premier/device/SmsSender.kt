/*
 * Sends a body to a contact and reports an SmsOutcome through the callback.
 */
package com.galnoza.premier.device

import com.galnoza.premier.core.Contact
import com.galnoza.premier.core.SmsOutcome

interface SmsSender {
    fun send(contact: Contact, body: String, result: (SmsOutcome) -> Unit)
    fun close()
}
