/*
 * Possible microphone holders, where NONE marks the free state in MicrophoneArbiter.
 */
package com.galnoza.premier.core

enum class MicOwner { NONE, WAKE, SPEECH, INTERRUPT }
