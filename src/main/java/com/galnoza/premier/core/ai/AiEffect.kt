package com.galnoza.premier.core.ai

/**
 * Side effects the AI reducer asks the platform host to perform.
 * Keyed by [id]; [Cancel] lets the host drop its own side of the work.
 */
sealed interface AiEffect {
    /** Call the endpoint for [query] in the given [mode]. */
    data class Fetch(
        val id: Long,
        val query: String,
        val mode: AiMode,
    ) : AiEffect

    /** Drop any in-flight/queued work belonging to [id]. */
    data class Cancel(
        val id: Long,
    ) : AiEffect

    /**
     * Speak [text]. With [listenAfter] the host opens the mic afterwards;
     * without, it just ends the speech phase.
     */
    data class Say(
        val id: Long,
        val text: String,
        val listenAfter: Boolean = true,
    ) : AiEffect

    /** Open the mic now. */
    data object Listen : AiEffect

    /** Stop voice entirely. */
    data object End : AiEffect
}
