/*
 * Lists the answer services a connection can name; AiConnectionSettings stores the entry's name,
 * not its wireName.
 */
package com.galnoza.premier.device

/**
 * The answer service behind the relay. label is shown in sentences on screen; wireName is what the
 * relay is told in X-Galnoza-Provider.
 */
enum class AiProvider(val label: String, val wireName: String) {
    GEMINI_TAVILY("Gemini·Tavily", "gemini-tavily"),
    GEMINI("Gemini", "gemini"),
    OPENAI("OpenAI", "openai"),
}
