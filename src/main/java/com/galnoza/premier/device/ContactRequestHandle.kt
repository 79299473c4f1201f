/*
 * Handle returned by a contact request so the caller can cancel it.
 */
package com.galnoza.premier.device

interface ContactRequestHandle {
    fun cancel()
}
