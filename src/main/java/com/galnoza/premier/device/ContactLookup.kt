/*
 * Contact loading delivered to a callback, with a handle for cancelling each request.
 */
package com.galnoza.premier.device

import com.galnoza.premier.core.Contact

interface ContactLookup {
    fun request(result: (List<Contact>) -> Unit): ContactRequestHandle
    fun close()
}
