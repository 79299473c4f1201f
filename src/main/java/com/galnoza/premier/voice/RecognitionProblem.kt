/*
 * Holds a recognition error message and whether retrying may help.
 */
package com.galnoza.premier.voice

data class RecognitionProblem(val message: String, val retryable: Boolean = false)
