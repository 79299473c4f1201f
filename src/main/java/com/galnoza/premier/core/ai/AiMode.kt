package com.galnoza.premier.core.ai

/** Voice-session mode. */
enum class AiMode { CHAT, SEARCH }
