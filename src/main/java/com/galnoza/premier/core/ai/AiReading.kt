package com.galnoza.premier.core.ai

/**
 * One screenful of a long answer.
 * [part]/[total] are 1-based; [sources] repeat on every part.
 */
data class AiReading(
    val body: String,
    val part: Int,
    val total: Int,
    val sourceCount: Int,
    val retrievedAt: String?,
    val sources: List<AiSource> = emptyList(),
)
