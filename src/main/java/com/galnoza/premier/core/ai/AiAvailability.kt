/*
 * Lists AI availability states, from pending setup to chat with search.
 */
package com.galnoza.premier.core.ai

enum class AiAvailability { API_PENDING, SETUP_REQUIRED, UNAVAILABLE, CHAT, CHAT_AND_SEARCH }
