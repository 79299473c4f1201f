/*
 * A single-method handle that lets a caller cancel a pending AI request.
 */
package com.galnoza.premier.voice

fun interface AiRequestHandle {
    fun cancel()
}
