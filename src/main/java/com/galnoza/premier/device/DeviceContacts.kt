/*
 * Reads the device's phone-number rows into Contact values sorted by display name. Unlock state,
 * contacts permission and cancellation are checked before the query, before each row and after the
 * loop, so a change midway throws instead of returning a partial list. Rows missing an id, name or
 * number are skipped, aliases come from LocalSettings, and only callable contacts are kept.
 */
package com.galnoza.premier.device

import android.Manifest
import android.content.Context
import android.os.CancellationSignal
import android.provider.ContactsContract
import com.galnoza.premier.core.Contact

object DeviceContacts {
    fun load(context: Context, cancellation: CancellationSignal? = null): List<Contact> {
        context.requireAccess(cancellation)
        val settings = LocalSettings(context)
        val contacts = mutableListOf<Contact>()
        // The phone data table has one row per number, so a contact with two numbers yields two
        // entries that share one id.
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
            cancellation
        ) ?: throw IllegalStateException("Contact provider returned no cursor")
        cursor.use {
            while (it.moveToNext()) {
                context.requireAccess(cancellation)
                val id = it.getString(0) ?: continue
                val name = it.getString(1) ?: continue
                val number = it.getString(2) ?: continue
                val contact = Contact(
                    id,
                    name,
                    number,
                    settings.aliases(id),
                )
                if (contact.isCallable) contacts += contact
            }
        }
        context.requireAccess(cancellation)
        return contacts
    }

    private fun Context.requireAccess(cancellation: CancellationSignal?) {
        // Cancellation throws OperationCanceledException; lost access throws SecurityException.
        cancellation?.throwIfCanceled()
        if (!PhoneActions.isUnlocked(this) ||
            !PhoneActions.permitted(this, Manifest.permission.READ_CONTACTS)
        ) throw SecurityException("Contact access unavailable")
    }
}
