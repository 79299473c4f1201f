package com.galnoza.premier.core.ai

/** The AI assistant's own lifecycle. */
enum class AiPhase {
    /** No session is open. */
    IDLE,

    /** The assistant listens for the user's voice. */
    ASKING,

    /** A query went to the endpoint; waiting for the answer. */
    WAITING,

    /** Answer paragraphs on screen. */
    READING,
}
