/*
 * Reports the AI service as pending and answers every request at once with an unavailable failure.
 */
package com.galnoza.premier.voice

import com.galnoza.premier.core.ai.AiAvailability
import com.galnoza.premier.core.ai.AiFailure
import com.galnoza.premier.core.ai.AiMode
import com.galnoza.premier.core.ai.AiResult

class GovernmentAiGateway : AiGateway {
    override fun availability(): AiAvailability = AiAvailability.API_PENDING

    override fun request(query: String, mode: AiMode, result: (AiResult) -> Unit): AiRequestHandle {
        // The callback runs on the caller's thread before request returns, and the returned
        // handle's cancel does nothing.
        result(AiResult.Failure(AiFailure.UNAVAILABLE))
        return AiRequestHandle { }
    }
}
