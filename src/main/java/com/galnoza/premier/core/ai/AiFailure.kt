package com.galnoza.premier.core.ai

/** Why the endpoint could not produce an answer. */
enum class AiFailure {
    /**
     * Reordering these constants changes their ordinals and compareTo order.
     */
    UNAVAILABLE,
    AUTH_REQUIRED,
    QUOTA,
    TIMEOUT,
    NETWORK,
    INVALID_RESPONSE,
    SEARCH_UNAVAILABLE,
}
