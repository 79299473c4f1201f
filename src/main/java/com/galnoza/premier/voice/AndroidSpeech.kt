/*
 * Wraps Android text-to-speech and speech recognition behind callback APIs that report success,
 * text or a RecognitionProblem. prepare builds a TextToSpeech engine with an offline Korean voice,
 * speak plays text and reports completion, and listen runs one recognition session. The counters
 * engineGeneration, utterance and recognitionId are captured by callbacks and timeouts, and each
 * of those is ignored once its counter has moved on. Each operation both posts a timeout on the
 * handler and checks an elapsedRealtime deadline. A failed or late speech result releases the
 * engine, so prepare must run again, and after close every call reports failure.
 */
package com.galnoza.premier.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

internal class AndroidSpeech(private val context: Context, private val handler: Handler) {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var initializing = false
    private var closed = false
    private var readyCallback: ((Boolean) -> Unit)? = null
    private var spokenCallback: ((Boolean) -> Unit)? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Id of the current speech request, passed to the engine as a string; speak and stop increment
     * it so older completions stop matching.
     */
    private var utterance = 0L
    /**
     * Incremented by prepare and by releaseEngine; init results, timeouts and utterance listeners
     * compare it with the value they captured.
     */
    private var engineGeneration = 0L
    /**
     * Incremented by cancelRecognition, which makes every callback of the previous listen session
     * a no-op.
     */
    private var recognitionId = 0L
    private var prepareTimeout: Runnable? = null
    private var spokenTimeout: Runnable? = null
    private var recognitionTimeout: Runnable? = null
    private var prepareDeadline = 0L
    private var spokenDeadline = 0L

    /**
     * Reports false at once when closed and true at once when ready. A call during initialization
     * replaces the stored callback, so only the latest caller gets the result.
     */
    fun prepare(callback: (Boolean) -> Unit) {
        if (closed) { callback(false); return }
        if (ready) { callback(true); return }
        readyCallback = callback
        if (initializing) return
        initializing = true
        val generation = ++engineGeneration
        prepareDeadline = SystemClock.elapsedRealtime() + PREPARE_TIMEOUT_MS
        val timeout = Runnable { prepared(generation, false) }
        prepareTimeout = timeout
        // Fails the initialization after 8 s unless prepared has already removed this runnable.
        handler.postDelayed(timeout, PREPARE_TIMEOUT_MS)
        try {
            // The init work is reposted onto the handler, so it runs on the same thread as the
            // timeout.
            tts = TextToSpeech(context) { status ->
                handler.post {
                    // Skips the work if the engine was released or restarted since, or if the
                    // timeout already settled this generation.
                    if (closed || generation != engineGeneration || !initializing) return@post
                    ready = try {
                        val languageStatus = if (status == TextToSpeech.SUCCESS) {
                            tts?.setLanguage(Locale.KOREAN)
                        } else null
                        // setLanguage returns LANG_AVAILABLE or a higher value when the language
                        // is usable and negative codes otherwise; null means init failed.
                        if (languageStatus == null || languageStatus < TextToSpeech.LANG_AVAILABLE) {
                            false
                        } else {
                            // Prefers the first offline Korean voice in the list, then falls back
                            // to the current voice if that is Korean and offline.
                            val koreanVoice = tts?.voices
                                ?.firstOrNull { it.locale.language == "ko" && !it.isNetworkConnectionRequired }
                                ?: tts?.voice?.takeIf {
                                    it.locale.language == "ko" && !it.isNetworkConnectionRequired
                                }
                            // Counts as ready only if setVoice succeeds and the engine then
                            // reports an offline Korean voice.
                            val voiceReady = koreanVoice != null &&
                                tts?.setVoice(koreanVoice) == TextToSpeech.SUCCESS &&
                                tts?.voice?.let { voice ->
                                    voice.locale.language == "ko" && !voice.isNetworkConnectionRequired
                                } == true
                            tts?.setSpeechRate(0.95f)
                            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) = Unit
                            override fun onDone(utteranceId: String?) = complete(utteranceId, true)
                            @Deprecated("Legacy callback")
                            override fun onError(utteranceId: String?) = complete(utteranceId, false)
                            override fun onError(utteranceId: String?, errorCode: Int) = complete(utteranceId, false)
                            private fun complete(id: String?, success: Boolean) {
                                handler.post {
                                    // Engine completions are reposted, and only the one whose id
                                    // equals the current utterance reaches spoken.
                                    if (id == utterance.toString()) spoken(generation, utterance, success)
                                }
                            }
                            })
                            voiceReady
                        }
                    } catch (_: RuntimeException) { false }
                    prepared(generation, ready)
                }
            }
        } catch (_: RuntimeException) { prepared(generation, false) }
    }

    /**
     * The engine result and the timeout both end here, and whichever comes first wins by clearing
     * initializing. A success handled after prepareDeadline still fails, for example at 8.1 s when
     * the handler ran late. On failure the engine is released.
     */
    private fun prepared(generation: Long, success: Boolean) {
        if (closed || generation != engineGeneration || !initializing) return
        val valid = success && SystemClock.elapsedRealtime() < prepareDeadline
        prepareTimeout?.let(handler::removeCallbacks)
        prepareTimeout = null
        val callback = readyCallback
        readyCallback = null
        initializing = false
        ready = valid
        if (!valid) releaseEngine()
        callback?.invoke(valid)
    }

    /**
     * Any pending speak is superseded: its timeout is removed and its callback replaced without
     * being called.
     */
    fun speak(text: String, callback: (Boolean) -> Unit) {
        spokenTimeout?.let(handler::removeCallbacks)
        spokenTimeout = null
        val id = ++utterance
        spokenCallback = callback
        if (closed || !ready || tts == null) {
            spokenCallback = null
            callback(false)
            return
        }
        val generation = engineGeneration
        // The timeout is 5 s plus 250 ms per character, clamped to 12–60 s. For example, 10 chars
        // gives 7.5 s, raised to 12 s; 100 chars gives 30 s; 300 chars gives 80 s, capped at 60 s.
        val timeoutMs = (5_000L + text.length * 250L).coerceIn(12_000L, 60_000L)
        spokenDeadline = SystemClock.elapsedRealtime() + timeoutMs
        val timeout = Runnable { spoken(generation, id, false) }
        spokenTimeout = timeout
        handler.postDelayed(timeout, timeoutMs)
        try {
            // QUEUE_FLUSH drops anything still playing. Any result other than SUCCESS, or an
            // exception, fails the request at once.
            if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id.toString()) == TextToSpeech.SUCCESS) return
        } catch (_: RuntimeException) {}
        spoken(generation, id, false)
    }

    /**
     * Acts only for the current utterance on the current engine. A null callback means the request
     * was already reported.
     */
    private fun spoken(generation: Long, id: Long, success: Boolean) {
        if (closed || generation != engineGeneration || id != utterance) return
        val callback = spokenCallback ?: return
        spokenCallback = null
        spokenTimeout?.let(handler::removeCallbacks)
        spokenTimeout = null
        val valid = success && SystemClock.elapsedRealtime() < spokenDeadline
        // A failure or late success releases the engine, so later speak calls fail until prepare
        // succeeds again.
        if (!valid) releaseEngine()
        callback(valid)
    }

    /**
     * Incrementing the generation invalidates the old engine's pending init result, timeouts and
     * completions. Exceptions from stop and shutdown are swallowed.
     */
    private fun releaseEngine() {
        engineGeneration++
        ready = false
        initializing = false
        val engine = tts
        tts = null
        engine?.let {
            runCatching { it.stop() }
            runCatching { it.shutdown() }
        }
    }

    /**
     * Cancels any earlier session, then captures the new recognitionId. A session calls at most
     * one of result or error, and neither if it is cancelled or the object is closed first.
     */
    fun listen(
        allowNetwork: Boolean,
        result: (String) -> Unit,
        error: (RecognitionProblem) -> Unit,
        onReady: () -> Unit = {}
    ) {
        if (closed) {
            error(RecognitionProblem("음성 사용이 종료됐어요. 새 대화를 시작해 주세요."))
            return
        }
        cancelRecognition()
        val id = recognitionId
        var completed = false
        var signalledReady = false
        // Starts with the 8 s setup window; onReadyForSpeech replaces it with 20 s of listening.
        var deadline = SystemClock.elapsedRealtime() + SETUP_TIMEOUT_MS
        val unavailable = RecognitionProblem(
            "음성 인식을 준비하지 못했어요. 기기의 한국어 음성 인식 설정을 확인한 뒤 다시 시작해 주세요."
        )
        // A timeout before the recognizer is ready means setup failed and is not retryable. After
        // ready, it is a retryable listening timeout.
        fun timeoutProblem() = if (signalledReady) {
            RecognitionProblem("듣는 시간이 지났어요.", retryable = true)
        } else unavailable
        // The completed flag and the id check make this run once. cancelRecognition then tears
        // down the recognizer, and null text without a problem becomes a retryable "not heard"
        // error.
        fun finish(text: String?, problem: RecognitionProblem? = null) {
            if (completed || id != recognitionId || closed) return
            completed = true
            cancelRecognition()
            if (text != null) result(text)
            else error(problem ?: RecognitionProblem("잘 듣지 못했어요.", retryable = true))
        }
        // Listener events call this first, so an event arriving after the deadline ends the
        // session even if the timeout runnable has not run yet.
        fun expired(): Boolean {
            if (completed || id != recognitionId || closed) return true
            if (SystemClock.elapsedRealtime() < deadline) return false
            finish(null, timeoutProblem())
            return true
        }
        fun scheduleTimeout(delay: Long) {
            recognitionTimeout?.let(handler::removeCallbacks)
            val timeout = Runnable { finish(null, timeoutProblem()) }
            recognitionTimeout = timeout
            handler.postDelayed(timeout, delay)
        }
        scheduleTimeout(SETUP_TIMEOUT_MS)
        try {
            // On Android 12 and later, on-device recognition is used whenever it is available,
            // whatever allowNetwork says. Otherwise the general recognizer is used only when
            // network use is allowed.
            val engine = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else if (allowNetwork && SpeechRecognizer.isRecognitionAvailable(context)) {
                SpeechRecognizer.createSpeechRecognizer(context)
            } else {
                finish(
                    null,
                    RecognitionProblem(
                        "기기에 한국어 음성 인식을 준비하거나, 설정에서 온라인 음성 인식을 허용해 주세요."
                    )
                )
                return
            }
            recognizer = engine
            engine.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    if (expired()) return
                    if (!signalledReady) {
                        signalledReady = true
                        deadline = SystemClock.elapsedRealtime() + LISTENING_TIMEOUT_MS
                        scheduleTimeout(LISTENING_TIMEOUT_MS)
                        onReady()
                    }
                }
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onResults(results: Bundle?) {
                    if (expired()) return
                    // Results before readiness count as setup failure. A missing or blank first
                    // result becomes null, which gives the retryable default error.
                    if (!signalledReady) finish(null, unavailable)
                    else finish(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() })
                }
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
                override fun onError(error: Int) {
                    if (expired()) return
                    // Speech timeout and no-match count as recoverable only after readiness;
                    // before it they mean setup failed.
                    val recoverable = error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                        error == SpeechRecognizer.ERROR_NO_MATCH
                    if (!signalledReady && recoverable) {
                        finish(null, unavailable)
                        return
                    }
                    val message = when (error) {
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                            "인터넷 연결을 확인한 뒤 다시 불러 주세요."
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                            "마이크 권한을 허용한 뒤 다시 불러 주세요."
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                            "한국어 음성 인식 모델을 기기에 설치해 주세요."
                        else -> "잘 듣지 못했어요. 다시 불러 주세요."
                    }
                    // Only those two codes after readiness are retryable; a network or permission
                    // error never is.
                    finish(null, RecognitionProblem(message, retryable = signalledReady && recoverable))
                }
            })
            // Asks for a single final free-form Korean result with no partial results, and prefers
            // offline recognition when network use is not allowed.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, !allowNetwork)
            // Exceptions from creating or starting the recognizer are reported as a start failure
            // through finish.
            engine.startListening(intent)
        } catch (_: RuntimeException) {
            finish(null, RecognitionProblem("음성 인식을 시작하지 못했어요. 기기의 음성 인식 설정을 확인해 주세요."))
        }
    }

    /**
     * Incrementing recognitionId silences the current session, so cancelling reports nothing to
     * its callbacks. Calling it with no session is harmless.
     */
    fun cancelRecognition() {
        recognitionId++
        recognitionTimeout?.let(handler::removeCallbacks)
        recognitionTimeout = null
        val engine = recognizer
        recognizer = null
        engine?.let {
            runCatching { it.cancel() }
            runCatching { it.destroy() }
        }
    }

    /**
     * Drops the pending prepare and speak callbacks without invoking them, and cancels
     * recognition.
     */
    fun stop() {
        utterance++
        spokenCallback = null
        readyCallback = null
        prepareTimeout?.let(handler::removeCallbacks)
        prepareTimeout = null
        spokenTimeout?.let(handler::removeCallbacks)
        spokenTimeout = null
        cancelRecognition()
        // An engine still initializing is released. Otherwise playback stops, and the engine is
        // released only if stop returns ERROR or throws; a null engine is left alone.
        if (initializing) releaseEngine() else {
            val status = runCatching { tts?.stop() }.getOrElse { TextToSpeech.ERROR }
            if (status == TextToSpeech.ERROR) releaseEngine()
        }
    }

    /**
     * Sets closed before stop, so the guards ignore any callback triggered during teardown.
     * Calling it again does nothing.
     */
    fun close() {
        if (closed) return
        closed = true
        stop()
        releaseEngine()
    }

    /**
     * The 8 s limits cover engine init and recognizer setup, and the 20 s limit covers listening
     * after readiness.
     */
    private companion object {
        const val PREPARE_TIMEOUT_MS = 8_000L
        const val SETUP_TIMEOUT_MS = 8_000L
        const val LISTENING_TIMEOUT_MS = 20_000L
    }
}
