package com.galnoza.premier.core.ai

/** The endpoint's reply. */
sealed interface AiResult {
    /**
     * @param text the answer text
     * @param sources empty when the model did no search
     * @param retrievedAt label of when the grounding evidence was retrieved
     */
    data class Answer(
        val text: String,
        val sources: List<AiSource> = emptyList(),
        val searchPerformed: Boolean = false,
        val retrievedAt: String? = null,
    ) : AiResult

    /** Every failure mode collapses to one reason. */
    data class Failure(val reason: AiFailure) : AiResult
}
