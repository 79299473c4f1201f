/*
 * Runs the voice assistant on the main looper: wake-word listening, then a spoken session, then a
 * return to wake listening or a stop. Session effects come from a VoiceCoordinator (normal or
 * practice) or an AiConversation (AI). Each step captures a SessionEpoch ticket and checks it
 * through current(), so callbacks from a cleared session do nothing. MicrophoneArbiter, audio
 * focus and CallRecovery are shared by all paths: a phone call pauses work, and recovery later
 * restarts wake listening. clearConversation() frees a session's resources, finishSession()
 * returns to wake listening when enabled, stop() halts monitoring and calls idle(), and close() is
 * final.
 */
package com.galnoza.premier.voice

import android.Manifest
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.galnoza.premier.core.CallRecovery
import com.galnoza.premier.core.CallSignal
import com.galnoza.premier.core.CapabilitySnapshot
import com.galnoza.premier.core.Command
import com.galnoza.premier.core.Contact
import com.galnoza.premier.core.KoreanCommands
import com.galnoza.premier.core.MicOwner
import com.galnoza.premier.core.MicrophoneArbiter
import com.galnoza.premier.core.RecoveryAction
import com.galnoza.premier.core.SessionEpoch
import com.galnoza.premier.core.SmsOutcome
import com.galnoza.premier.core.VoiceCoordinator
import com.galnoza.premier.core.VoiceEffect
import com.galnoza.premier.core.VoicePhase
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.core.ai.AiAccess
import com.galnoza.premier.core.ai.AiAvailability
import com.galnoza.premier.core.ai.AiConversation
import com.galnoza.premier.core.ai.AiEffect
import com.galnoza.premier.core.ai.AiFailure
import com.galnoza.premier.core.ai.AiResult
import com.galnoza.premier.device.AndroidContactLookup
import com.galnoza.premier.device.AndroidKakaoLauncher
import com.galnoza.premier.device.AndroidLocalInfo
import com.galnoza.premier.device.AndroidSmsSender
import com.galnoza.premier.device.CallMonitor
import com.galnoza.premier.device.ContactLookup
import com.galnoza.premier.device.ContactRequestHandle
import com.galnoza.premier.device.DeviceCallMonitor
import com.galnoza.premier.device.KakaoLaunch
import com.galnoza.premier.device.KakaoLauncher
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import com.galnoza.premier.device.SmsAccess
import com.galnoza.premier.device.SmsSender

/**
 * Collaborators default to Android-backed implementations and can be replaced through the
 * constructor. When prepareWake is given, it is invoked instead of failing when the wake model is
 * missing. idle is called at the end of every stop().
 */
class VoiceRuntime(
    private val context: Context,
    private val wake: WakeDetector = VoskWakeEngine(context, Handler(Looper.getMainLooper())),
    private val calls: CallMonitor = DeviceCallMonitor(context),
    private val feedback: VoiceFeedback = AndroidVoiceFeedback(context),
    private val sms: SmsSender = AndroidSmsSender(context),
    private val ai: AiGateway = RelayAiGateway(context),
    private val contacts: ContactLookup = AndroidContactLookup(context),
    private val prepareWake: (() -> Unit)? = null,
    private val kakao: KakaoLauncher = AndroidKakaoLauncher(context),
    private val idle: () -> Unit,
) {
    /**
     * All timers, polling guards and re-posted contact and AI results run through this main-looper
     * handler, and close() removes everything still queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each epoch.next() replaces the current ticket. Closures capture the ticket they were created
     * with and compare it through epoch.isCurrent() or current(), so work from an ended session or
     * an older wake engine start becomes inert.
     */
    private val epoch = SessionEpoch()
    /**
     * Tracks microphone ownership by role: WAKE for the wake engine, SPEECH for recognition, and
     * INTERRUPT for wake listening during speech. Each path releases its role when done, and a
     * refused acquire stops the runtime.
     */
    private val mic = MicrophoneArbiter()
    /**
     * Recovery timing uses elapsedRealtime, a monotonic clock that wall-clock changes do not move.
     */
    private val recovery = CallRecovery { SystemClock.elapsedRealtime() }
    private val speech = AndroidSpeech(context, handler)
    private val settings = LocalSettings(context)
    private val localInfo = AndroidLocalInfo(context)
    /**
     * The local command coordinator for normal and practice sessions. It is null between sessions
     * and during AI sessions, which use aiCore instead.
     */
    private var core: VoiceCoordinator? = null
    private var focus: AudioFocusRequest? = null
    /**
     * running means call monitoring is active and wake or session work may run; stop() clears it
     * and ensureMonitoring() sets it again. closed is set only by close() and is never cleared.
     */
    private var running = false
    private var closed = false
    /**
     * inSession is true from the start of a session or announcement until clearConversation().
     * practiceSession and aiSession record the session kind and stay set after it ends, until
     * startWake(), beginSession() or stopWakeByVoice() overwrites them.
     */
    private var inSession = false
    private var practiceSession = false
    private var aiSession = false
    /**
     * contactId is non-null only while a contact lookup is outstanding; contactTicket and
     * contactDeadline belong to that lookup and are read by contactGuard.
     */
    private var contactId: Long? = null
    private var contactTicket = 0L
    private var contactHandle: ContactRequestHandle? = null
    private var aiCore: AiConversation? = null
    private var aiHandle: AiRequestHandle? = null
    /**
     * aiTicket is the AI conversation's session ticket, used by aiTick and onAiCommand.
     * aiRequestId is the id of the Fetch whose result is still accepted.
     */
    private var aiTicket = 0L
    private var aiRequestId: Long? = null
    /**
     * Text of the last AI Say that did not listen afterwards; finishSession() shows it as the
     * closing detail.
     */
    private var aiEndNotice: String? = null
    private var contactDeadline = 0L
    /**
     * Polls every 250 ms while a contact lookup runs. It ends the lookup if the session changed,
     * the phone locked or microphone permission was revoked. It forces a null result once the 8 s
     * deadline passes or contact permission is revoked, so a slow lookup gets about 32 polls
     * before timing out.
     */
    private val contactGuard = object : Runnable {
        override fun run() {
            val id = contactId ?: return
            if (!current(contactTicket)) {
                cancelContacts()
            } else if (!personalAccess()) {
                finishSession("휴대폰이 잠겨 연락처 확인을 멈췄어요.")
            } else if (!PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
                stop("마이크 허용이 해제되어 대화를 멈췄어요.")
            } else if (SystemClock.elapsedRealtime() >= contactDeadline ||
                !PhoneActions.permitted(context, Manifest.permission.READ_CONTACTS)) {
                contactResult(contactTicket, id, null)
            } else {
                handler.postDelayed(this, 250)
            }
        }
    }
    /**
     * Drives the AI conversation's timers: every 250 ms it rechecks access and feeds
     * AiConversation.tick() effects through aiEffects(). It reschedules only while the ticket is
     * still current, so it stops as soon as an effect ends or replaces the session.
     */
    private val aiTick = object : Runnable {
        override fun run() {
            val ticket = aiTicket
            if (!current(ticket) || !aiSession) return
            if (!refreshAiAccess(ticket)) return
            aiEffects(ticket, aiCore?.tick().orEmpty())
            if (current(ticket)) handler.postDelayed(this, 250)
        }
    }
    /**
     * Starts from the device's interactive state, and onScreenOff()/onScreenOn() keep it updated.
     * personalAccess() treats a flagged-off screen as locked even before isInteractive changes.
     */
    private var screenOff = !context.getSystemService(PowerManager::class.java).isInteractive
    /**
     * Rechecks permission and lock policy every 250 ms during a session. When access is lost,
     * accessAvailable() itself ends or stops the session, and the guard stops rescheduling.
     */
    private val accessGuard = object : Runnable {
        override fun run() {
            if (!inSession || closed || !running) return
            if (!accessAvailable()) return
            handler.postDelayed(this, 250)
        }
    }
    /**
     * interruptActive is true while the wake engine listens under MicOwner.INTERRUPT during
     * speech. Each stopInterrupt() bumps speechTurn, and speak and interrupt callbacks compare
     * their captured turn to ignore an earlier utterance.
     */
    private var interruptActive = false
    private var speechTurn = 0L
    /**
     * smsPending is true from the send request until its outcome arrives, and smsOutcome holds
     * that outcome. Both feed smsEndNotice(), so stopping mid-send warns that the message may
     * already be out.
     */
    private var smsPending = false
    private var smsOutcome: SmsOutcome? = null
    /**
     * wakeRetry and wakeStable hold posted runnables so cancelWakeTimers() can remove them.
     * wakeRetries counts consecutive I/O restart attempts, allowing at most 3.
     */
    private var wakeRetry: Runnable? = null
    private var wakeStable: Runnable? = null
    private var wakeRetries = 0
    /**
     * Re-reads the call state while recovery is blocked; observeCall() reposts it every 500 ms
     * until recovery unblocks.
     */
    private val recoveryTick = Runnable {
        if (running && !closed && recovery.blocked) observeCall(calls.read())
    }
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Backed by the shared PremierStatus.current. Every assignment is stamped with the runtime's
     * practice and AI flags, and with the AI reading only in AI sessions, so callers never set
     * those fields themselves.
     */
    private var display: VoiceDisplay
        get() = PremierStatus.current
        set(value) {
            PremierStatus.current = value.copy(
                practice = practiceSession,
                ai = aiSession,
                aiReading = if (aiSession) aiCore?.reading else null,
            )
        }

    /**
     * Personal actions (calls, SMS, contacts, Kakao) need the screen on, not flagged off by
     * onScreenOff(), and the device unlocked.
     */
    private fun personalAccess() = !screenOff &&
        context.getSystemService(PowerManager::class.java).isInteractive &&
        PhoneActions.isUnlocked(context)

    /**
     * Locked use needs the lock-screen setting, a non-practice session, and a coordinator that
     * does not demand unlocking. With no coordinator, as in AI sessions, only the first two
     * conditions apply.
     */
    private fun allowedWhileLocked() = settings.lockScreenConversation &&
        !practiceSession && core?.requiresUnlock != true

    /**
     * A check with side effects: a revoked microphone permission stops the whole runtime, while
     * lost lock access ends only the session. Callers must return at once on false, because
     * teardown has already happened.
     */
    private fun accessAvailable(): Boolean = when {
        !PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO) -> {
            stop("마이크 허용이 해제되어 대화를 멈췄어요.")
            false
        }
        !personalAccess() && !allowedWhileLocked() -> {
            finishSession("개인 작업은 잠금을 푼 뒤 다시 요청해 주세요.")
            false
        }
        else -> true
    }

    /**
     * stop(), finishSession(), pauseForCall() and interruptConversation() read this before
     * clearConversation() resets the SMS fields. A pending send yields a fixed warning, and a SENT
     * or UNKNOWN outcome yields its guidance. Any other outcome, or none, yields null.
     */
    private fun smsEndNotice() = when {
        smsPending -> "이미 요청한 문자는 전송될 수 있어요. 문자 앱에서 결과를 확인해 주세요."
        smsOutcome == SmsOutcome.SENT || smsOutcome == SmsOutcome.UNKNOWN -> smsOutcome?.guidance
        else -> null
    }

    /**
     * Requests transient focus with assistant speech attributes and stores the request so
     * clearConversation() can abandon it. The listener captures this ticket, so losses reported
     * after the session changed are ignored. Returns whether focus was granted immediately.
     */
    private fun requestFocus(ticket: Long): Boolean {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setOnAudioFocusChangeListener { change ->
                if (change < 0 && current(ticket)) {
                    // A negative change means focus was lost. If a call is active or recovery is
                    // already blocked, the mic pauses for the call (once: observeCall() may have
                    // paused it already, ending this ticket); any other loss ends the session.
                    val signal = calls.read()
                    if (signal == CallSignal.BUSY || recovery.blocked) {
                        observeCall(signal)
                        if (recovery.blocked && current(ticket)) pauseForCall()
                    } else {
                        finishSession("다른 소리가 재생되어 이번 대화를 멈췄어요.")
                    }
                }
            }
            .build()
        focus = request
        return audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Starts call monitoring once per running period. While already running it is a no-op, so the
     * listener is registered again only after stop() or close() has closed the monitor.
     */
    private fun ensureMonitoring() {
        if (!running) {
            running = true
            // Applies the same action mapping as observeCall() to pushed call signals, ignoring
            // them once the runtime stops or closes.
            calls.start { signal ->
                if (running && !closed) {
                    handler.removeCallbacks(recoveryTick)
                    when (recovery.observe(signal)) {
                        RecoveryAction.PAUSE -> pauseForCall()
                        RecoveryAction.RESUME -> if (settings.wakeEnabled) startWake() else
                            stop("통화가 끝났어요. 음성 호출은 꺼져 있어요.")
                        RecoveryAction.STOP -> stop("통화 상태를 확인하지 못했어요.",
                            "마이크를 멈췄어요. 통화 상태와 권한을 확인한 뒤 다시 시작해 주세요.")
                        RecoveryAction.NONE, RecoveryAction.WAIT -> Unit
                    }
                    if (running && recovery.blocked) handler.postDelayed(recoveryTick, 500)
                }
            }
        }
    }

    /**
     * Feeds a call signal to CallRecovery and acts on its decision. PAUSE clears the session for a
     * call, RESUME restarts wake listening (or stops if wake is off), and STOP halts the runtime.
     * Any pending recovery poll is removed first and reposted after 500 ms only while still
     * running and blocked.
     */
    internal fun observeCall(signal: CallSignal) {
        if (!running || closed) return
        handler.removeCallbacks(recoveryTick)
        when (recovery.observe(signal)) {
            RecoveryAction.PAUSE -> pauseForCall()
            RecoveryAction.RESUME -> if (settings.wakeEnabled) startWake() else
                stop("통화가 끝났어요. 음성 호출은 꺼져 있어요.")
            RecoveryAction.STOP -> stop("통화 상태를 확인하지 못했어요.",
                "마이크를 멈췄어요. 통화 상태와 권한을 확인한 뒤 다시 시작해 주세요.")
            RecoveryAction.NONE, RecoveryAction.WAIT -> Unit
        }
        if (running && recovery.blocked) handler.postDelayed(recoveryTick, 500)
    }

    /**
     * Clears the session but keeps monitoring, so recovery can later RESUME into startWake(). The
     * SMS notice is read before clearConversation() resets it.
     */
    private fun pauseForCall() {
        val notice = smsEndNotice()
        clearConversation()
        display = VoiceDisplay(
            "통화 중에는 왕눈이가 쉬어요",
            notice ?: "통화가 끝난 것을 확인하면 호출 대기로 돌아가요.",
            wake = WakeStatus.PAUSED,
            waitingForCall = true,
        )
        // With wake listening disabled there is nothing to resume into, so the runtime stops
        // instead of waiting.
        if (!settings.wakeEnabled) stop("통화 중에는 음성 사용을 멈춰요.",
            notice ?: "통화가 끝난 뒤 다시 시작해 주세요.")
    }

    /**
     * Used before any new work. It refreshes the call state, which may pause or stop the runtime.
     * It returns true when work must not start: the runtime has stopped, or a call keeps recovery
     * blocked.
     */
    private fun callBlocksNewWork(): Boolean {
        observeCall(calls.read())
        return !running || recovery.blocked
    }

    /**
     * Returns the runtime to wake listening. It refuses while closed or in a session and defers to
     * call recovery while blocked. It then checks microphone permission and engine readiness,
     * starts monitoring, acquires the WAKE mic and starts the engine under a fresh ticket.
     */
    fun startWake() {
        if (closed || inSession) return
        cancelWakeTimers()
        // A fresh start (not yet running) resets the I/O retry count. Retries scheduled by
        // stopWakeFailure() run while running is still true, so the count carries over.
        if (!running) wakeRetries = 0
        practiceSession = false
        aiSession = false
        if (recovery.blocked) {
            observeCall(calls.read())
            return
        }
        // Stops any earlier engine run and drops its mic ownership, so a restart begins from a
        // stopped engine.
        stopInterrupt()
        wake.stop()
        mic.release(MicOwner.WAKE)
        if (!PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
            stop(WakeStatus.MICROPHONE_REQUIRED.label, WakeFailure.PERMISSION.guidance,
                WakeStatus.MICROPHONE_REQUIRED)
            return
        }
        // When wake is disabled in settings, readiness is forced to DISABLED, which falls through
        // to the stop below with that status.
        val ready = if (settings.wakeEnabled) wake.readiness() else WakeStatus.DISABLED
        // A missing model is handed to prepareWake when one was supplied; this returns before
        // monitoring or the engine is started.
        if (ready == WakeStatus.MODEL_MISSING && prepareWake != null) {
            prepareWake.invoke()
            return
        }
        if (ready != WakeStatus.CONFIGURED) {
            stop(ready.label, "초기 설정에서 준비 상태를 확인해 주세요.", ready)
            return
        }
        ensureMonitoring()
        // Reading the call state may itself pause or stop the runtime; in either case the engine
        // is not started.
        if (callBlocksNewWork()) return
        if (!mic.acquire(MicOwner.WAKE)) {
            stop("마이크를 준비하지 못했어요.")
            return
        }
        // The ticket ties both engine callbacks to this start; a later startWake(), session or
        // failure advances the epoch and silences them.
        val ticket = epoch.next()
        if (!wake.start(
                onWake = {
                    if (running && epoch.isCurrent(ticket) && !inSession && !recovery.blocked) begin()
                },
                onFailure = {
                    if (running && epoch.isCurrent(ticket)) stopWakeFailure("음성 호출을 멈췄어요.")
                },
            )
        ) {
            stopWakeFailure("호출 엔진을 시작하지 못했어요.")
            return
        }
        // The listening display is shown only if this start is still current and no session began,
        // so a wake or failure handled before start() returned is not overwritten.
        if (!running || !epoch.isCurrent(ticket) || inSession) return
        display = VoiceDisplay(WakeStatus.LISTENING.label, "짧게 부르면 소리로 응답해요.",
            wake = WakeStatus.LISTENING)
        // Reset the retry counter once the wake engine has stayed up for a while.
        val stable = Runnable {
            if (running && !closed && !inSession && epoch.isCurrent(ticket)) wakeRetries = 0
        }
        wakeStable = stable
        handler.postDelayed(stable, 30_000)
    }

    /**
     * Handles a wake engine failure, including failures of the interrupt listening started by
     * say(). It tears the engine down under a new ticket. It then either schedules a retry or
     * turns wake listening off in settings and stops with FAILED status.
     */
    private fun stopWakeFailure(title: String) {
        val failure = wake.lastFailure ?: WakeFailure.UNKNOWN
        cancelWakeTimers()
        wake.stop()
        mic.release(MicOwner.WAKE)
        val ticket = epoch.next()
        // I/O failures are retried a few times with a doubling delay.
        if (!inSession && failure == WakeFailure.IO && settings.wakeEnabled && wakeRetries < 3 &&
            PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
            // Exponential backoff: with wakeRetries at 0, 1 and 2 the delays are 1 s, 2 s and 4 s.
            // A fourth I/O failure before the 30 s stability reset no longer qualifies and
            // disables wake.
            val delay = 1_000L shl wakeRetries
            wakeRetries += 1
            display = VoiceDisplay(WakeStatus.RECOVERING.label,
                "잠시 뒤 자동으로 다시 시도해요. 복구 중에는 호출을 듣지 못해요.",
                wake = WakeStatus.RECOVERING)
            // The retry fires only if nothing happened since: no newer ticket, no session, no call
            // block, and wake still enabled.
            val retry = Runnable {
                wakeRetry = null
                if (!closed && running && !inSession && !recovery.blocked &&
                    settings.wakeEnabled && epoch.isCurrent(ticket)) startWake()
            }
            wakeRetry = retry
            handler.postDelayed(retry, delay)
            return
        }
        // Non-I/O failures, exhausted retries, a revoked permission and any failure during a
        // session all end here, persisting wake as disabled.
        settings.wakeEnabled = false
        stop(title, failure.guidance, WakeStatus.FAILED)
    }

    /**
     * Removes the pending retry and stability runnables so neither can restart wake or reset the
     * retry count after the state they were posted for.
     */
    private fun cancelWakeTimers() {
        wakeRetry?.let(handler::removeCallbacks)
        wakeRetry = null
        wakeStable?.let(handler::removeCallbacks)
        wakeStable = null
    }

    fun begin(practice: Boolean = false) {
        beginSession(practice, false)
    }

    fun beginAi() {
        beginSession(false, true)
    }

    /**
     * Shared entry for normal, practice and AI sessions, and for handing spoken text from one
     * session kind to another through initialSpeech. It stops wake listening, takes a new ticket,
     * marks the session active and takes audio focus. It then checks lock and microphone access
     * before preparing speech and creating the coordinator.
     */
    private fun beginSession(practice: Boolean, useAi: Boolean, initialSpeech: String? = null) {
        if (closed || inSession) return
        if (recovery.blocked) {
            observeCall(calls.read())
            return
        }
        cancelWakeTimers()
        practiceSession = practice
        aiSession = useAi
        // A practice session also persists wake listening as disabled.
        if (practice) settings.wakeEnabled = false
        ensureMonitoring()
        if (callBlocksNewWork()) return
        wake.stop()
        mic.release(MicOwner.WAKE)
        val ticket = epoch.next()
        // inSession is set before requestFocus() because the focus listener and announceAndEnd()
        // depend on current(ticket), which requires it.
        inSession = true
        display = VoiceDisplay("왕눈이가 준비하고 있어요", "잠시 기다려 주세요.",
            active = true, wake = WakeStatus.PAUSED)
        if (!requestFocus(ticket)) {
            stop("지금은 음성을 사용할 수 없어요.")
            return
        }
        if (!personalAccess() && !allowedWhileLocked()) {
            announceAndEnd(ticket, "휴대폰 잠금을 먼저 풀어 주세요.")
            return
        }
        if (!PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
            announceAndEnd(ticket, "초기 설정에서 마이크를 허용해 주세요.")
            return
        }
        // Hard 120 s limit on one session. This runnable is not removed when the session ends; the
        // ticket check leaves it inert once the session's ticket is replaced.
        handler.postDelayed({ if (current(ticket)) finishSession("이번 대화 시간이 지났어요. 다시 불러 주세요.") }, 120_000)
        // Starts the 250 ms access polling; clearConversation() removes it.
        handler.postDelayed(accessGuard, 250)
        // The coordinator is created only after speech output is ready. The callback rechecks the
        // ticket because the session may have ended while speech was preparing.
        speech.prepare { ready ->
            if (!current(ticket)) return@prepare
            if (!ready) {
                stop("한국어 음성 출력을 준비하지 못했어요.", "기기 내 한국어 글자 읽어주기 설정을 확인해 주세요.")
                return@prepare
            }
            // AI sessions record their ticket in aiTicket for aiTick and onAiCommand. They pass
            // initialSpeech to start(), so a question handed over from a local session is asked at
            // once.
            if (aiSession) {
                aiTicket = ticket
                val conversation = AiConversation { SystemClock.elapsedRealtime() }
                aiCore = conversation
                aiEffects(ticket, conversation.start(aiAccess(), initialSpeech))
                if (current(ticket)) handler.postDelayed(aiTick, 250)
                return@prepare
            }
            if (practiceSession) {
                core = VoiceCoordinator(emptyList(), practice = true)
                effects(ticket, core!!.wake())
                return@prepare
            }
            val coordinator = VoiceCoordinator(
                localInfo = localInfo::read,
            )
            coordinator.capabilities = liveCapabilities()
            core = coordinator
            // For text handed over from an AI session, the effects returned by wake() are
            // discarded, and the coordinator hears the handed-over text right away.
            if (initialSpeech != null) {
                coordinator.wake()
                effects(ticket, core!!.hear(initialSpeech))
                return@prepare
            }
            // While a previous SMS outcome is flagged as uncertain, an unlocked user hears a
            // warning before the normal wake effects run.
            if (settings.smsResultUncertain && PhoneActions.isUnlocked(context)) {
                say(ticket,
                    "이전 문자 발송 결과를 확인하지 못했어요. 이미 전송됐을 수 있으니 같은 문자를 다시 요청하기 전에 문자 앱에서 확인해 주세요.") {
                    effects(ticket, core?.wake().orEmpty())
                }
            } else {
                effects(ticket, core!!.wake())
            }
        }
    }

    /**
     * Snapshot of what the coordinator may offer right now. It is refreshed before each hear,
     * contact load and contact result, because permissions or lock state can change mid-session.
     */
    private fun liveCapabilities() = CapabilitySnapshot(
        canCall = PhoneActions.permitted(context, Manifest.permission.CALL_PHONE),
        unlocked = personalAccess(),
        canSendSms = SmsAccess.read(context).ready,
        canReadContacts = PhoneActions.permitted(context, Manifest.permission.READ_CONTACTS),
        allowWhileLocked = settings.lockScreenConversation,
    )

    /**
     * An exception from the gateway's availability check counts as UNAVAILABLE instead of
     * propagating.
     */
    private fun aiAccess() = AiAccess(
        availability = runCatching { ai.availability() }.getOrDefault(AiAvailability.UNAVAILABLE),
        consent = settings.aiTextConsent,
        unlocked = PhoneActions.isUnlocked(context),
        allowWhileLocked = settings.lockScreenConversation,
    )

    /**
     * Rechecks AI session access before work continues and returns false when the caller must drop
     * its work. It tests only isUnlocked(), not the screen state that personalAccess() also uses.
     * If the conversation reacts to the new access with effects, speech, interrupt listening and
     * recognition are stopped and those effects run instead.
     */
    private fun refreshAiAccess(ticket: Long): Boolean {
        if (!current(ticket) || !aiSession) return false
        if (!PhoneActions.isUnlocked(context) && !allowedWhileLocked()) {
            finishSession("휴대폰이 잠겨 AI 대화를 멈췄어요.")
            return false
        }
        if (!PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
            stop("마이크 허용이 해제되어 AI 대화를 멈췄어요.")
            return false
        }
        val effects = aiCore?.accessChanged(aiAccess()).orEmpty()
        if (effects.isNotEmpty()) {
            stopInterrupt()
            speech.stop()
            mic.release(MicOwner.SPEECH)
            aiEffects(ticket, effects)
            return false
        }
        return true
    }

    /**
     * Executes AiConversation effects in order. Each step rechecks the ticket, because End, a
     * finished Say or a failed Fetch can end or replace the session partway through the list.
     */
    private fun aiEffects(ticket: Long, effects: List<AiEffect>) {
        if (!current(ticket) || !aiSession) return
        for (effect in effects) {
            if (!current(ticket)) return
            when (effect) {
                is AiEffect.Say -> {
                    // A Say with listenAfter false carries the conversation's closing words;
                    // remembering it lets finishSession() show the same text.
                    if (!effect.listenAfter) aiEndNotice = effect.text
                    say(ticket, effect.text) {
                        aiEffects(ticket, aiCore?.speechFinished(effect.id).orEmpty())
                    }
                }
                AiEffect.Listen -> listen(ticket)
                is AiEffect.Fetch -> requestAi(ticket, effect)
                is AiEffect.Cancel -> cancelAi()
                AiEffect.End -> finishSession()
            }
        }
    }

    /**
     * Starts one AI request for a Fetch effect. The result is posted to the main handler and
     * applied only if the session and this request id are still current. cancelAi() or a newer
     * Fetch clears or replaces the id, so a late answer is not read.
     */
    private fun requestAi(ticket: Long, effect: AiEffect.Fetch) {
        if (!refreshAiAccess(ticket) || callBlocksNewWork()) return
        aiRequestId = effect.id
        display = VoiceDisplay(
            "AI 답변을 기다리고 있어요",
            "최대 30초 동안 기다려요. 중지하면 늦은 답변을 읽지 않아요.",
            active = true,
            wake = WakeStatus.PAUSED,
        )
        try {
            aiHandle = ai.request(effect.query, effect.mode) { result ->
                handler.post {
                    if (!current(ticket) || aiRequestId != effect.id) return@post
                    if (!refreshAiAccess(ticket)) return@post
                    aiEffects(ticket, aiCore?.completed(effect.id, result).orEmpty())
                    // Completion effects may have issued a new Fetch, so the id and handle are
                    // cleared only if they still belong to this request.
                    if (aiRequestId == effect.id) {
                        aiRequestId = null
                        aiHandle = null
                    }
                }
            }
        } catch (_: RuntimeException) {
            // A gateway that throws while starting the request is treated as a network failure and
            // fed to the conversation like a delivered failure.
            aiRequestId = null
            aiHandle = null
            aiEffects(ticket, aiCore?.completed(effect.id,
                AiResult.Failure(AiFailure.NETWORK)).orEmpty())
        }
    }

    /**
     * Clearing aiRequestId first makes a result that still arrives get discarded; a failure from
     * the handle's cancel() is ignored.
     */
    private fun cancelAi() {
        aiRequestId = null
        val handle = aiHandle
        aiHandle = null
        runCatching { handle?.cancel() }
    }

    /**
     * Handles text commands delivered outside the recognition flow. "그만" ends the AI session at
     * any time. The navigation commands are accepted only while the display shows AI listening;
     * they cancel recognition and release the SPEECH mic before the conversation hears them. Other
     * text is ignored.
     */
    fun onAiCommand(command: String) {
        val ticket = aiTicket
        if (!current(ticket) || !aiSession) return
        if (command == "그만") {
            finishSession("AI 대화를 마쳤어요")
            return
        }
        if (display.aiListening && command in setOf("다음", "이전", "다시", "출처", "새 질문")) {
            if (!refreshAiAccess(ticket)) return
            speech.cancelRecognition()
            mic.release(MicOwner.SPEECH)
            display = display.copy(aiListening = false)
            aiEffects(ticket, aiCore?.hear(command).orEmpty())
        }
    }

    /**
     * A ticket is current only while the runtime is running, not closed and in a session, and only
     * if the ticket is the epoch's latest.
     */
    private fun current(ticket: Long) = !closed && running && inSession && epoch.isCurrent(ticket)

    /**
     * Turning the screen off ends any session that locked use does not cover. While an SMS result
     * is awaited, the message warns that the send may still go through.
     */
    fun onScreenOff() {
        screenOff = true
        if (inSession && !allowedWhileLocked()) {
            finishSession(
                if (display.sendingSms) "문자 결과 확인을 중단했어요. 이미 요청한 문자는 전송될 수 있어요."
                else "화면이 꺼져서 개인 작업을 중단했어요. 일반 질문은 다시 불러 주세요."
            )
        }
    }

    fun onScreenOn() {
        screenOff = false
    }

    /**
     * Re-evaluates access under the new policy; accessAvailable() ends the session itself if
     * locked use is no longer permitted.
     */
    fun onLockPolicyChanged() {
        if (inSession) accessAvailable()
    }

    /**
     * Executes coordinator effects in order, rechecking the ticket before each because any effect
     * may end the session. Effects that need an announcement first run in say()'s completion, so
     * they happen only after the notice was fully spoken.
     */
    private fun effects(ticket: Long, effects: List<VoiceEffect>) {
        if (!current(ticket)) return
        // A lookup still running after the coordinator moved past LOADING_CONTACTS is cancelled,
        // so its result cannot arrive into a later phase.
        if (contactId != null && core?.phase != VoicePhase.LOADING_CONTACTS) cancelContacts()
        for (effect in effects) {
            if (!current(ticket)) return
            when (effect) {
                is VoiceEffect.Say -> say(ticket, effect.text) {
                    effects(ticket, core?.speechFinished(effect.id).orEmpty())
                }
                VoiceEffect.Listen -> listen(ticket)
                is VoiceEffect.AskAi -> {
                    // clearConversation() sets inSession false and advances the epoch, which lets
                    // the new session start and makes the rest of this effect list stale.
                    clearConversation()
                    beginSession(practice = false, useAi = true, initialSpeech = effect.query)
                }
                VoiceEffect.StartAi -> {
                    clearConversation()
                    beginAi()
                }
                VoiceEffect.StartPractice -> {
                    clearConversation()
                    begin(practice = true)
                }
                is VoiceEffect.LoadContacts -> say(ticket, "연락처에서 상대를 확인할게요.") {
                    loadContacts(ticket, effect.id)
                }
                is VoiceEffect.PlaceCall -> if (practiceSession || aiSession) {
                    announceAndEnd(ticket, "현재 대화에서는 실제 전화를 걸지 않아요.")
                } else {
                    say(ticket, "전화 앱에 발신 요청을 보낼게요.") { requestCall(ticket, effect) }
                }
                is VoiceEffect.SendSms -> if (practiceSession || aiSession) {
                    announceAndEnd(ticket, "현재 대화에서는 실제 문자를 보내지 않아요.")
                } else {
                    say(ticket, "확인한 문자를 전송할게요. 전송 요청 후에는 취소할 수 없어요.") {
                        requestSms(ticket, effect)
                    }
                }
                is VoiceEffect.OpenKakao -> if (practiceSession || aiSession) {
                    announceAndEnd(ticket, "현재 대화에서는 카카오톡을 열지 않아요.")
                } else {
                    val notice = if (effect.body == null) {
                        "카카오톡 화면 열기를 요청할게요."
                    } else {
                        "확인한 내용을 카카오톡 공유 화면으로 넘길게요. 받는 사람 선택과 최종 전송은 카카오톡에서 직접 해 주세요."
                    }
                    say(ticket, notice) {
                        // The checks run again after the notice was spoken, because a call or a
                        // lock can happen during speech. Only REQUESTED ends the session directly;
                        // the other launch outcomes are announced first.
                        if (!current(ticket) || callBlocksNewWork()) return@say
                        if (!personalAccess()) {
                            announceAndEnd(ticket, "카카오톡은 잠금을 푼 뒤 다시 요청해 주세요.")
                            return@say
                        }
                        when (kakao.open(effect.body)) {
                            KakaoLaunch.REQUESTED ->
                                finishSession("카카오톡 화면 열기를 요청했어요. 자동으로 메시지를 보내지는 않았어요.")
                            KakaoLaunch.LOCKED -> announceAndEnd(ticket,
                                "카카오톡은 잠금을 푼 뒤 다시 요청해 주세요.")
                            KakaoLaunch.MISSING -> announceAndEnd(ticket,
                                "카카오톡을 찾지 못했어요. 카카오톡 설치와 사용 설정을 확인해 주세요.")
                            KakaoLaunch.FOREGROUND_REQUIRED -> announceAndEnd(ticket,
                                "왕눈이 앱을 열고 다시 요청하거나, 기본 어시스턴트를 왕눈이로 지정해 주세요. 카카오톡을 아직 열지 않았어요.")
                            KakaoLaunch.FAILED -> announceAndEnd(ticket,
                                "카카오톡을 열지 못했어요. 카카오톡 설정을 확인해 주세요. 자동으로 다시 시도하지 않아요.")
                        }
                    }
                }
                VoiceEffect.End -> finishSession()
            }
        }
    }

    /**
     * Starts a contact lookup for a LoadContacts effect. Without contact permission it reports
     * null immediately. Otherwise it records the lookup, sets an 8 s deadline, starts contactGuard
     * and posts the result to the handler. A thrown exception counts as a null result.
     */
    private fun loadContacts(ticket: Long, id: Long) {
        if (!current(ticket) || callBlocksNewWork() || practiceSession || aiSession) return
        if (!personalAccess()) {
            finishSession("휴대폰이 잠겨 연락처 확인을 멈췄어요.")
            return
        }
        core?.capabilities = liveCapabilities()
        if (!PhoneActions.permitted(context, Manifest.permission.READ_CONTACTS)) {
            effects(ticket, core?.contactsLoaded(id, null).orEmpty())
            return
        }
        contactId = id
        contactTicket = ticket
        contactDeadline = SystemClock.elapsedRealtime() + 8_000
        display = VoiceDisplay("연락처를 확인하고 있어요", "최대 8초 동안 확인해요. 중지하면 이번 요청을 취소해요.",
            active = true, wake = WakeStatus.PAUSED)
        handler.postDelayed(contactGuard, 250)
        try {
            contactHandle = contacts.request { contacts ->
                handler.post { contactResult(ticket, id, contacts) }
            }
        } catch (_: RuntimeException) {
            contactResult(ticket, id, null)
        }
    }

    /**
     * Single exit for a lookup, reached from the posted result, from contactGuard or from an
     * exception. Results for another session or lookup id are dropped. A timeout or revoked
     * permission replaces the list with null and cancels the handle.
     */
    private fun contactResult(ticket: Long, id: Long, loaded: List<Contact>?) {
        if (!current(ticket) || contactId != id) return
        if (!personalAccess()) {
            finishSession("휴대폰이 잠겨 연락처 확인을 멈췄어요.")
            return
        }
        if (!PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
            stop("마이크 허용이 해제되어 대화를 멈췄어요.")
            return
        }
        core?.capabilities = liveCapabilities()
        val timedOut = SystemClock.elapsedRealtime() >= contactDeadline
        val contactAllowed = PhoneActions.permitted(context, Manifest.permission.READ_CONTACTS)
        val handle = contactHandle
        // The lookup fields are cleared before effects() runs, so its check at the top sees no
        // outstanding lookup and cancels nothing.
        contactId = null
        contactHandle = null
        handler.removeCallbacks(contactGuard)
        if (timedOut || !contactAllowed) runCatching { handle?.cancel() }
        effects(ticket, core?.contactsLoaded(id, if (timedOut || !contactAllowed) null else loaded).orEmpty())
    }

    /**
     * Forgets the outstanding lookup; a result that is still posted is dropped because contactId
     * no longer matches.
     */
    private fun cancelContacts() {
        contactId = null
        handler.removeCallbacks(contactGuard)
        val handle = contactHandle
        contactHandle = null
        runCatching { handle?.cancel() }
    }

    /**
     * Speaks text and calls done only after playback finished and access still holds. It first
     * ends interrupt listening from the previous utterance and captures the new speech turn, so
     * callbacks from older speech are ignored.
     */
    private fun say(ticket: Long, text: String, done: () -> Unit) {
        if (!accessAvailable()) return
        stopInterrupt()
        val turn = speechTurn
        // While speaking, keep listening for the wake word so the user can interrupt,
        // unless the spoken text itself contains it.
        if (!practiceSession && settings.interruptEnabled && settings.wakeEnabled &&
            !Regex("왕\\s*(눈|누나)").containsMatchIn(text)) {
            // Interrupt listening needs a configured engine and the INTERRUPT mic. If either is
            // unavailable, the runtime stops instead of speaking without a way to interrupt.
            if (wake.readiness() != WakeStatus.CONFIGURED ||
                !mic.acquire(MicOwner.INTERRUPT)) {
                stop("응답 중 음성 중단을 준비하지 못했어요.")
                return
            }
            interruptActive = true
            // These callbacks act only for this session and turn. A detected wake word interrupts
            // the conversation; a failure goes through stopWakeFailure(), which during a session
            // turns wake listening off.
            if (!wake.start({ if (current(ticket) && turn == speechTurn && interruptActive) interruptConversation() },
                    { if (current(ticket) && turn == speechTurn) stopWakeFailure("음성 중단 기능이 멈춰 요청을 취소했어요.") })
            ) {
                stopWakeFailure("음성 중단을 준비하지 못해 요청을 취소했어요.")
                return
            }
        }
        display = VoiceDisplay("왕눈이가 말하고 있어요", text, active = true,
            wake = WakeStatus.PAUSED, canInterrupt = interruptActive)
        // Completion ends interrupt listening, then runs done only if playback finished and access
        // is still available. Otherwise the runtime stops, unless accessAvailable() has already
        // ended the session.
        speech.speak(text) { finished ->
            if (!current(ticket) || turn != speechTurn) return@speak
            stopInterrupt()
            when {
                finished && accessAvailable() -> done()
                current(ticket) -> stop("음성 출력을 완료하지 못해 요청을 중단했어요.")
            }
        }
    }

    /**
     * Every call advances speechTurn, even without interrupt listening, which invalidates pending
     * callbacks from the previous say().
     */
    private fun stopInterrupt() {
        speechTurn += 1
        if (interruptActive) {
            wake.stop()
            interruptActive = false
        }
        mic.release(MicOwner.INTERRUPT)
    }

    /**
     * Handles a wake word heard during speech. The conversation is cleared, and a fresh ticket and
     * inSession are set only to speak a closing notice under new audio focus and end. An SMS
     * notice takes priority over the generic cancellation text.
     */
    private fun interruptConversation() {
        val notice = smsEndNotice() ?: "진행 중인 요청을 취소했어요."
        clearConversation()
        val ticket = epoch.next()
        inSession = true
        if (!requestFocus(ticket)) {
            stop(notice)
            return
        }
        announceAndEnd(ticket, notice)
    }

    /**
     * Places a call for a confirmed PlaceCall. If a call is already active, it is handed to
     * recovery. Otherwise recovery.expectCall() is called when wake is enabled and the line is
     * idle. If the phone action is refused, recovery.reset() undoes that, and the coordinator gets
     * a failed actionResult.
     */
    private fun requestCall(ticket: Long, effect: VoiceEffect.PlaceCall) {
        if (!current(ticket) || callBlocksNewWork()) return
        if (!personalAccess()) {
            announceAndEnd(ticket, "화면을 켜고 잠금을 푼 뒤 다시 전화해 주세요.")
            return
        }
        if (practiceSession || aiSession) {
            announceAndEnd(ticket, "현재 대화에서는 실제 전화를 걸지 않아요.")
            return
        }
        if (!PhoneActions.permitted(context, Manifest.permission.READ_CONTACTS)) {
            announceAndEnd(ticket, "연락처 허용이 해제되어 전화를 걸지 않았어요.")
            return
        }
        val signal = calls.read()
        if (signal == CallSignal.BUSY) {
            observeCall(signal)
            return
        }
        val confirmationCanTriggerBlockingRead = settings.wakeEnabled && signal == CallSignal.IDLE
        if (confirmationCanTriggerBlockingRead) recovery.expectCall()
        if (!PhoneActions.request(context, effect.contact)) {
            recovery.reset()
            if (current(ticket)) effects(ticket, core?.actionResult(effect.id, false).orEmpty())
            return
        }
        clearConversation()
        // After a successful request the session is cleared but the runtime keeps running, and
        // recoveryTick polls the call state after 500 ms. Without wake listening or an idle
        // reading there is no resume path, so the runtime stops.
        if (confirmationCanTriggerBlockingRead && running) {
            display = VoiceDisplay(
                "발신 요청을 전달했어요",
                "마이크를 쉬게 하고 통화 시작과 종료를 확인할게요.",
                waitingForCall = true,
                wake = WakeStatus.PAUSED,
            )
            handler.removeCallbacks(recoveryTick)
            handler.postDelayed(recoveryTick, 500)
        } else {
            stop("전화 앱에 발신 요청을 전달했어요.",
                "자동 복귀에는 통화 상태 권한과 활성화된 음성 호출이 필요해요.")
        }
    }

    /**
     * Sends a confirmed SMS after repeating the practice, permission and lock checks. smsPending
     * stays true until the sender reports an outcome. Outcomes arriving after the session changed
     * are dropped, and a locked phone at that point ends the session instead of announcing the
     * result.
     */
    private fun requestSms(ticket: Long, effect: VoiceEffect.SendSms) {
        if (!current(ticket) || callBlocksNewWork()) return
        if (practiceSession || aiSession) {
            announceAndEnd(ticket, "현재 대화에서는 실제 문자를 보내지 않아요.")
            return
        }
        if (!PhoneActions.permitted(context, Manifest.permission.READ_CONTACTS)) {
            announceAndEnd(ticket, "연락처 허용이 해제되어 문자를 보내지 않았어요.")
            return
        }
        if (!personalAccess()) {
            announceAndEnd(ticket, "휴대폰이 잠겨서 문자를 보내지 않았어요.")
            return
        }
        display = VoiceDisplay(
            "문자 발송 결과를 기다려요",
            "이미 요청한 문자는 중지해도 전송될 수 있어요. 결과를 확인하며 자동 재전송하지 않아요.",
            active = true, wake = WakeStatus.PAUSED,
            sendingSms = true,
        )
        smsPending = true
        smsOutcome = null
        sms.send(effect.contact, effect.body) { outcome ->
            if (!current(ticket)) return@send
            smsPending = false
            smsOutcome = outcome
            if (!personalAccess()) {
                finishSession("문자 결과 안내를 중단했어요. 문자 앱에서 발송 결과를 확인해 주세요.")
                return@send
            }
            effects(ticket, core?.smsResult(effect.id, outcome).orEmpty())
        }
    }

    /**
     * Starts one recognition turn. Because && binds tighter than ||, refreshAiAccess() runs only
     * in AI sessions. The SPEECH mic is taken before listening and released in both the result and
     * problem callbacks.
     */
    private fun listen(ticket: Long) {
        if (!current(ticket) || callBlocksNewWork() || aiSession && !refreshAiAccess(ticket) || !accessAvailable()) return
        if (!mic.acquire(MicOwner.SPEECH)) {
            stop("마이크를 준비하지 못했어요.")
            return
        }
        display = VoiceDisplay("마이크를 준비하고 있어요",
            if (settings.soundFeedback) "짧은 소리와 진동 뒤에 말씀해 주세요." else "짧은 진동 뒤에 말씀해 주세요.",
            active = true, wake = WakeStatus.PAUSED)
        speech.listen(settings.allowNetworkRecognition, { text ->
            mic.release(MicOwner.SPEECH)
            if (!current(ticket)) return@listen
            if (!accessAvailable()) return@listen
            // The wake-off command is honored except while dictating an SMS or Kakao message,
            // where the same words are message content.
            if (core?.phase !in setOf(VoicePhase.DICTATING_SMS, VoicePhase.DICTATING_KAKAO) &&
                KoreanCommands.isWakeOffCommand(text)) {
                stopWakeByVoice()
                return@listen
            }
            val textCommand = KoreanCommands.parse(text)
            // An explicit question prefix, checked after the wake word is removed, marks the text
            // as a general question. The lock and AI hand-off rules below then do not apply to it.
            val explicitLocalQuestion = Regex("^(질문은|검색은)(?:\\s+|$)")
                .containsMatchIn(KoreanCommands.withoutWake(text))
            // Without personal access, commands for calls, messages, Kakao or practice end the
            // session; Command.Correct is refused only outside AI sessions.
            if (!personalAccess() && !explicitLocalQuestion && (
                    textCommand is Command.Call ||
                        textCommand is Command.Message ||
                        !aiSession && textCommand is Command.Correct ||
                        textCommand == Command.Practice ||
                        textCommand == Command.OpenKakao ||
                        textCommand == Command.ComposeKakao
                    )
            ) {
                announceAndEnd(ticket,
                    "전화와 문자, 연락처는 잠금을 푼 뒤 이용해 주세요. 일반 질문은 다시 불러서 물어볼 수 있어요.")
                return@listen
            }
            // In an AI session, local-action commands leave the AI conversation by starting a new
            // normal session with the same text as initialSpeech. Any other text goes to the AI
            // conversation after another access check.
            if (aiSession) {
                if (!explicitLocalQuestion && (textCommand is Command.Call || textCommand is Command.Message ||
                        textCommand is Command.LocalInfo || textCommand == Command.Practice ||
                        textCommand == Command.OpenKakao || textCommand == Command.ComposeKakao)) {
                    clearConversation()
                    beginSession(practice = false, useAi = false, initialSpeech = text)
                } else if (refreshAiAccess(ticket)) {
                    aiEffects(ticket, aiCore?.hear(text).orEmpty())
                }
                return@listen
            }
            // Practice gets a fixed snapshot that allows calls and SMS regardless of permissions,
            // while normal sessions get live capabilities.
            core?.capabilities = if (practiceSession) CapabilitySnapshot(
                canCall = true,
                unlocked = PhoneActions.isUnlocked(context),
                canSendSms = true,
            ) else liveCapabilities()
            effects(ticket, core?.hear(text).orEmpty())
        }, { problem ->
            mic.release(MicOwner.SPEECH)
            if (!current(ticket)) return@listen
            if (!accessAvailable()) return@listen
            // Retryable problems go to the active conversation's recognitionMiss(); other problems
            // are announced and the session ends.
            if (problem.retryable && aiSession) {
                if (refreshAiAccess(ticket)) aiEffects(ticket, aiCore?.recognitionMiss().orEmpty())
            } else if (problem.retryable) effects(ticket, core?.recognitionMiss().orEmpty())
            else announceAndEnd(ticket, problem.message)
        }) {
            // The trailing callback plays the listening cue and shows the prompt. In AI sessions
            // it sets aiListening, so onAiCommand() accepts navigation commands.
            if (current(ticket) && accessAvailable()) {
                feedback.listening()
                display = VoiceDisplay("말씀을 듣고 있어요",
                    "방금 안내에 맞춰 말씀해 주세요. 취소하셔도 돼요.",
                    active = true, wake = WakeStatus.PAUSED, aiListening = aiSession)
            }
        }
    }

    /**
     * Turns wake listening off by voice. The setting is persisted and the prepared offline model
     * released, and a fresh ticket with audio focus is taken only to announce it. finishSession()
     * then stops the runtime, since wake is disabled.
     */
    private fun stopWakeByVoice() {
        settings.wakeEnabled = false
        clearConversation()
        OfflineWakeModel.releasePrepared()
        practiceSession = false
        aiSession = false
        val ticket = epoch.next()
        inSession = true
        if (!requestFocus(ticket)) {
            stop("호출을 껐어요. 다시 사용하려면 홈에서 호출 준비를 확인해 주세요.")
            return
        }
        announceAndEnd(ticket, "호출을 껐어요. 다시 사용하려면 홈에서 호출 준비를 확인해 주세요.")
    }

    /**
     * Speaks a final message and ends the session. If speech cannot be prepared, the runtime stops
     * with the text; a spoken message ends through finishSession(). The 15 s fallback stops the
     * runtime if speaking has not ended the session by then.
     */
    private fun announceAndEnd(ticket: Long, text: String) {
        stopInterrupt()
        display = VoiceDisplay("왕눈이 안내", text, active = true, wake = WakeStatus.PAUSED)
        speech.prepare { ready -> if (current(ticket)) if (ready) speech.speak(text) {
            if (current(ticket)) finishSession(text)
        } else stop(text) }
        handler.postDelayed({ if (current(ticket)) stop(text) }, 15_000)
    }

    /**
     * Tears a session down without stopping monitoring. inSession is cleared and the epoch
     * advanced before the coordinators, AI request, SMS sender, speech and wake engine are
     * stopped, so any callback these trigger fails its ticket check. WAKE and SPEECH mic ownership
     * and audio focus are released last.
     */
    private fun clearConversation() {
        cancelWakeTimers()
        handler.removeCallbacks(accessGuard)
        cancelContacts()
        inSession = false
        epoch.next()
        core?.stop()
        core = null
        handler.removeCallbacks(aiTick)
        cancelAi()
        aiCore?.stop()
        aiCore = null
        aiEndNotice = null
        // aiSession is still set at this point, so an ended AI session shows its own message;
        // callers such as finishSession() and stop() then set their own display.
        if (aiSession) {
            display = VoiceDisplay("AI 대화를 마쳤어요", "현재 질문과 답변을 지웠어요.")
        }
        sms.close()
        smsPending = false
        smsOutcome = null
        stopInterrupt()
        wake.stop()
        speech.stop()
        mic.release(MicOwner.WAKE)
        mic.release(MicOwner.SPEECH)
        val request = focus
        focus = null
        if (request != null) audio.abandonAudioFocusRequest(request)
    }

    /**
     * Ends a session; practice always stops the runtime. Otherwise the notices are captured before
     * clearConversation() wipes them. The closing detail prefers the AI closing words, then the
     * SMS notice, then a wake or launcher hint.
     */
    private fun finishSession(message: String = "대화가 끝났어요") {
        if (practiceSession) {
            stop(if (message == "대화가 끝났어요") "사용 연습을 마쳤어요" else message,
                "실제 전화나 문자는 보내지 않았어요. 다시 연습하려면 홈의 사용 연습을 이용해 주세요.")
            return
        }
        val notice = smsEndNotice()
        val aiNotice = aiEndNotice
        val finalMessage = if (aiSession && message == "대화가 끝났어요") "AI 대화를 마쳤어요" else message
        clearConversation()
        val ticket = epoch.next()
        val readyMessage = aiNotice ?: notice ?: if (settings.wakeEnabled) "호출 대기를 다시 준비해요."
        else "기기의 어시스턴트 실행 동작으로 새 대화를 시작할 수 있어요."
        display = VoiceDisplay(finalMessage, readyMessage)
        // With wake enabled, wake listening restarts after 750 ms, but only if no newer ticket
        // appeared. Otherwise the runtime stops with the same message.
        if (settings.wakeEnabled) handler.postDelayed({
            if (!closed && running && epoch.isCurrent(ticket)) startWake()
        }, 750) else stop(finalMessage,
            aiNotice ?: notice ?: "기기의 어시스턴트 실행 동작으로 새 대화를 시작할 수 있어요.")
    }

    /**
     * Halts the runtime: monitoring is closed, recovery reset and the session cleared, then idle()
     * is invoked. A pending or uncertain SMS replaces the given message and detail, so the user is
     * warned first.
     */
    fun stop(
        message: String = "왕눈이를 잠시 쉬게 했어요",
        detail: String = "초기 설정을 확인한 뒤 다시 시작할 수 있어요.",
        wakeStatus: WakeStatus = WakeStatus.DISABLED,
    ) {
        val notice = smsEndNotice()
        running = false
        recovery.reset()
        handler.removeCallbacks(recoveryTick)
        calls.close()
        clearConversation()
        display = VoiceDisplay(if (notice != null) "문자 안내를 멈췄어요" else message,
            notice ?: detail, wake = wakeStatus)
        idle()
    }

    /**
     * Terminal shutdown. closed stays true, so every guard rejects further work. All handler
     * callbacks are removed, and exceptions from closing contacts and the AI gateway are ignored.
     * The display is replaced only if it showed an active, call-waiting or wake-owned state.
     */
    fun close() {
        val notice = smsEndNotice()
        closed = true
        running = false
        recovery.reset()
        calls.close()
        clearConversation()
        speech.close()
        feedback.close()
        handler.removeCallbacksAndMessages(null)
        runCatching { contacts.close() }
        runCatching { ai.close() }
        if (display.active || display.waitingForCall || display.wake.ownsWakeSession) display =
            VoiceDisplay("왕눈이를 종료했어요",
                notice ?: "진행 중인 대화를 정리했어요. 다시 시작하면 새 요청을 받을게요.")
    }
}
