package com.galnoza.premier.core.ai

/** A cited web source. */
data class AiSource(
    val title: String,
    val url: String,
)
