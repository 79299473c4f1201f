/*
 * Combines permission, engine and wake-setup flags into derived readiness checks and three ordered
 * checklists, each reporting the first unmet preparation step. All three share one opening order:
 * microphone, speech output, then recognition. After that they diverge. The voice list adds only
 * the assistant. The wake list honours the two optional requirement flags. The full list adds
 * contacts and call permission, and checks key and models unconditionally. wakeStartReady holds
 * exactly when the wake list reaches TEST.
 */
package com.galnoza.premier.core

data class DeviceReadiness(
    val microphone: Boolean,
    val contacts: Boolean,
    val callPermission: Boolean,
    val assistant: Boolean,
    val onDeviceRecognition: Boolean,
    val systemRecognition: Boolean,
    val onlineAllowed: Boolean,
    val tts: TtsReadiness,
    val keyPresent: Boolean,
    val modelsPresent: Boolean,
    val callState: Boolean,
    val wakeKeyRequired: Boolean = true,
    val wakeAssistantRequired: Boolean = true,
) {
    /**
     * On-device recognition suffices alone, while system recognition counts only when online use
     * is allowed.
     */
    val recognitionAvailable: Boolean
        get() = onDeviceRecognition || (onlineAllowed && systemRecognition)

    val speechReady: Boolean
        get() = microphone && tts == TtsReadiness.READY && recognitionAvailable

    val callReady: Boolean
        get() = speechReady && contacts && callPermission

    val wakeConfigured: Boolean
        get() = microphone &&
            (!wakeAssistantRequired || assistant) &&
            (!wakeKeyRequired || keyPresent) &&
            modelsPresent

    val voiceStep: PreparationStep
        get() = when {
            !microphone -> PreparationStep.MICROPHONE
            // A speech engine still CHECKING gets its own step, ahead of the generic not-ready
            // VOICE_OUTPUT branch.
            tts == TtsReadiness.CHECKING -> PreparationStep.CHECKING
            tts != TtsReadiness.READY -> PreparationStep.VOICE_OUTPUT
            !recognitionAvailable -> PreparationStep.RECOGNITION
            !assistant -> PreparationStep.ASSISTANT
            else -> PreparationStep.TEST
        }

    val wakeStep: PreparationStep
        get() = when {
            !microphone -> PreparationStep.MICROPHONE
            tts == TtsReadiness.CHECKING -> PreparationStep.CHECKING
            tts != TtsReadiness.READY -> PreparationStep.VOICE_OUTPUT
            !recognitionAvailable -> PreparationStep.RECOGNITION
            wakeAssistantRequired && !assistant -> PreparationStep.ASSISTANT
            (wakeKeyRequired && !keyPresent) || !modelsPresent -> PreparationStep.WAKE_ENGINE
            else -> PreparationStep.TEST
        }

    val wakeStartReady: Boolean
        get() = wakeStep == PreparationStep.TEST

    /**
     * Unlike wakeStep, this list requires key and models even when wakeKeyRequired is false.
     */
    val nextStep: PreparationStep
        get() = when {
            !microphone -> PreparationStep.MICROPHONE
            tts == TtsReadiness.CHECKING -> PreparationStep.CHECKING
            tts != TtsReadiness.READY -> PreparationStep.VOICE_OUTPUT
            !recognitionAvailable -> PreparationStep.RECOGNITION
            !contacts -> PreparationStep.CONTACTS
            !callPermission -> PreparationStep.CALL_PERMISSION
            !assistant -> PreparationStep.ASSISTANT
            (!keyPresent || !modelsPresent) -> PreparationStep.WAKE_ENGINE
            else -> PreparationStep.TEST
        }
}
