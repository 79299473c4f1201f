/*
 * Defines how callers check AI availability and send a query whose result comes back through a
 * callback, with a handle to cancel it.
 */
package com.galnoza.premier.voice

import com.galnoza.premier.core.ai.AiAvailability
import com.galnoza.premier.core.ai.AiMode
import com.galnoza.premier.core.ai.AiResult

interface AiGateway {
    fun availability(): AiAvailability

    fun request(query: String, mode: AiMode, result: (AiResult) -> Unit): AiRequestHandle

    fun close() = Unit
}
