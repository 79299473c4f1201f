/*
 * Places a direct phone call to a contact. prepare decides without side effects, returning an
 * ACTION_CALL intent only when permission is granted, the device is unlocked and the contact is
 * callable, and null otherwise. request supplies the live permission and keyguard state, then
 * starts the call and reports failure as false.
 */
package com.galnoza.premier.device

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.ContextCompat

import com.galnoza.premier.core.Contact

object PhoneActions {
    fun prepare(
        contact: Contact,
        permissionGranted: Boolean,
        locked: Boolean,
    ): Intent? = contact.takeIf { permissionGranted && !locked && it.isCallable }?.let {
        // A tel URI is built from dialNumber, and the flag lets startActivity work from a
        // non-Activity context.
        Intent(Intent.ACTION_CALL, Uri.fromParts("tel", it.dialNumber, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun isUnlocked(context: Context): Boolean =
        !context.getSystemService(KeyguardManager::class.java).isDeviceLocked

    fun permitted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun request(context: Context, contact: Contact): Boolean {
        val intent = prepare(contact, permitted(context, Manifest.permission.CALL_PHONE), !isUnlocked(context))
            ?: return false
        // A RuntimeException thrown while starting the activity becomes false rather than reaching
        // the caller.
        return try {
            context.startActivity(intent)
            true
        } catch (_: RuntimeException) {
            false
        }
    }
}
