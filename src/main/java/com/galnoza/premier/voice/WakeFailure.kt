/*
 * Turns an error raised while starting or running the wake engine into a category that carries
 * user-facing guidance text. from picks the category by exception type, and each constant supplies
 * its message through guidance.
 */
package com.galnoza.premier.voice

import ai.picovoice.porcupine.PorcupineActivationException
import ai.picovoice.porcupine.PorcupineActivationLimitException
import ai.picovoice.porcupine.PorcupineActivationRefusedException
import ai.picovoice.porcupine.PorcupineActivationThrottledException
import ai.picovoice.porcupine.PorcupineIOException
import ai.picovoice.porcupine.PorcupineInvalidArgumentException
import ai.picovoice.porcupine.PorcupineKeyException
import ai.picovoice.porcupine.PorcupineMemoryException

enum class WakeFailure(val guidance: String) {
    KEY("엔진 키가 거부됐어요. 호출 설정에서 키와 계정의 사용 권한을 확인해 주세요."),
    ACTIVATION_LIMIT("호출 엔진의 사용 한도에 도달했어요. 엔진 계정의 사용 한도를 확인해 주세요."),
    THROTTLED("엔진 인증 요청이 잠시 제한됐어요. 잠시 뒤 직접 다시 시작해 주세요."),
    ACTIVATION("호출 엔진을 인증하지 못했어요. 인터넷 연결과 엔진 계정 상태를 확인해 주세요."),
    CONFIGURATION("호출 설정을 읽지 못했어요. 엔진 키와 Android용 호출 모델, 같은 버전의 한국어 모델을 확인해 주세요."),
    IO("모델 파일이나 마이크를 읽지 못했어요. 파일과 마이크 사용 상태를 확인해 주세요."),
    PERMISSION("마이크 접근이 허용되지 않았어요. 휴대폰의 마이크 권한과 접근 설정을 확인해 주세요."),
    MEMORY("호출 엔진에 필요한 메모리가 부족해요. 다른 앱을 정리한 뒤 다시 시작해 주세요."),
    DEVICE("이 기기에서 호출 엔진을 불러오지 못했어요. 앱과 기기의 호환성을 확인해야 해요."),
    UNKNOWN("호출 엔진이 멈췄어요. 마이크와 호출 설정을 확인한 뒤 다시 시작해 주세요.");

    companion object {
        /**
         * The first matching branch wins, so the specific activation exceptions are tested before
         * PorcupineActivationException. A refused activation shares KEY with a rejected key, and
         * any unlisted Throwable falls to UNKNOWN.
         */
        fun from(error: Throwable): WakeFailure = when (error) {
            is PorcupineActivationLimitException -> ACTIVATION_LIMIT
            is PorcupineActivationThrottledException -> THROTTLED
            is PorcupineKeyException, is PorcupineActivationRefusedException -> KEY
            is PorcupineActivationException -> ACTIVATION
            is PorcupineInvalidArgumentException -> CONFIGURATION
            is PorcupineIOException -> IO
            is PorcupineMemoryException -> MEMORY
            is SecurityException -> PERMISSION
            is LinkageError -> DEVICE
            else -> UNKNOWN
        }
    }
}
