/*
 * Runs the foreground microphone service that keeps wake listening going and starts session,
 * practice or AI modes on request. Intents from the companion helpers reach onStartCommand, which
 * checks settings and the record permission, posts an ongoing notification, starts wakePower and
 * creates or reuses one VoiceRuntime. When the offline wake model is not prepared, restoreWake
 * loads it on a single worker thread under a 30 second timeout on the main handler, and an epoch
 * counter discards stale results. A weak static reference lets companion calls reach the live
 * instance, and stop turns wake off in settings before tearing down.
 */
package com.galnoza.premier.voice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.galnoza.premier.MainActivity
import com.galnoza.premier.R
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import java.io.FileDescriptor
import java.io.PrintWriter
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class PremierVoiceService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var runtime: VoiceRuntime? = null
    private var destroyed = false
    private val worker = Executors.newSingleThreadExecutor()
    private val wakePower: WakePower by lazy { WakePower(this, Handler(Looper.getMainLooper())) }
    // Each new epoch invalidates callbacks left over from an earlier preparation attempt.
    private var preparationEpoch = 0L
    /**
     * Non-null while a model load is pending, so restoreWake returns early and only one load runs
     * at a time.
     */
    private var preparation: Future<*>? = null
    /**
     * Kept so a finished or cancelled load can remove its pending timeout from the handler.
     */
    private var restoreTimeout: Runnable? = null
    /**
     * Forwards screen on and off broadcasts to the current runtime, if there is one.
     */
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) runtime?.onScreenOff()
            if (intent?.action == Intent.ACTION_SCREEN_ON) runtime?.onScreenOn()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published so companion functions such as aiCommand and stop can reach this instance
        // without binding.
        liveService = WeakReference(this)
        // Screen broadcasts come from the system, so the receiver is registered as not exported;
        // it is unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            screenOff,
            IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Prints the current status and the wake diagnostics snapshot when the service is dumped.
     */
    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>?) {
        val status = PremierStatus.current
        writer.println(
            "wake=${status.wake} active=${status.active} ai=${status.ai} aiListening=${status.aiListening}",
        )
        writer.println(WakeDiagnostics.snapshot())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action turns wake off and tears down through the companion's stop before the
        // service stops itself.
        if (intent?.action == STOP) {
            stop(this)
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // A null intent means the system restarted the sticky service, which resumes only while
        // wake is still enabled.
        if (intent == null && !LocalSettings(this).wakeEnabled) {
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // Without the record permission the microphone foreground service cannot run, so the
        // status explains it and the service stops.
        if (!PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO)) {
            PremierStatus.current = VoiceDisplay("마이크 허용이 필요해요", "초기 설정에서 마이크를 허용해 주세요.")
            stopSelf()
            return Service.START_NOT_STICKY
        }
        try {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    "voice",
                    "왕눈이 음성 사용",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            val open = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Request code 1, unlike the 0 used for open, keeps the two pending intents apart; the
            // stop action comes back to onStartCommand.
            val stopIntent = PendingIntent.getService(
                this,
                1,
                Intent(this, PremierVoiceService::class.java).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(this, "voice")
                .setSmallIcon(R.drawable.ic_voice)
                .setContentTitle("말로하는 왕눈이")
                .setContentText("음성 사용 중 · 화면이 꺼져도 호출 대기 · 중지하면 마이크 해제")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(0, "왕눈이 중지", stopIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
            // From API 30 the microphone foreground type is declared explicitly; id 71 is reused
            // on every start, so the notification is updated rather than duplicated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(71, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(71, notification)
            }
            wakePower.start()
            // The runtime is reused across repeated starts; prepareWake reads runtime when it
            // fires, so after stopImmediately clears it nothing is restored, and idle cancels
            // loading, releases wakePower and stops the service.
            val active = runtime ?: VoiceRuntime(
                context = this,
                prepareWake = {
                    runtime?.let { restoreWake(it) }
                },
                idle = {
                    cancelPreparation()
                    wakePower.stop()
                    stopSelf()
                },
            ).also { runtime = it }
            // Explicit session, practice or AI requests cancel a pending model load so its
            // completion cannot later call startWake over the new mode.
            if (intent?.action in setOf(AI, PRACTICE, SESSION)) cancelPreparation()
            // WAKE, a null intent and any other action fall back to restoring wake listening.
            when (intent?.action) {
                AI -> active.beginAi()
                PRACTICE -> active.begin(practice = true)
                SESSION -> active.begin()
                else -> restoreWake(active)
            }
        } catch (_: RuntimeException) {
            // Any runtime exception from the channel, notification, foreground start or runtime
            // setup ends up here.
            PremierStatus.current = VoiceDisplay(
                "음성 기능을 시작하지 못했어요",
                "초기 설정과 기본 어시스턴트 지정을 확인해 주세요.",
            )
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // Sticky only while wake is enabled, so the system restarts the service with a null intent
        // in just that case.
        return if (LocalSettings(this).wakeEnabled) START_STICKY else START_NOT_STICKY
    }

    private fun restoreWake(active: VoiceRuntime) {
        if (!LocalSettings(this).wakeEnabled) {
            stopSelf()
            return
        }
        // An already prepared model lets wake start at once, with no worker task or timeout.
        if (OfflineWakeModel.isPrepared()) {
            active.startWake()
            return
        }
        // A load already in flight will start wake itself when it finishes.
        if (preparation != null) return
        // The captured epoch lets the timeout and the completion detect that cancelPreparation or
        // a newer attempt ran in the meantime.
        val epoch = ++preparationEpoch
        PremierStatus.current = VoiceDisplay(
            "호출 대기를 복구하고 있어요",
            "저장된 호출 모델을 준비하고 있어요. 준비 중에는 아직 호출을 듣지 못해요.",
            wake = WakeStatus.RECOVERING,
        )
        // Fires after 30000 ms if the load has not finished; cancelPreparation bumps the epoch, so
        // a late completion is then dropped.
        val timeout = Runnable {
            if (epoch != preparationEpoch || destroyed) return@Runnable
            cancelPreparation()
            PremierStatus.current =
                VoiceDisplay("호출 준비 시간이 지났어요", "앱을 열어 시작 버튼을 다시 눌러 주세요.")
            wakePower.stop()
            stopSelf()
        }
        restoreTimeout = timeout
        handler.postDelayed(timeout, 30000)
        preparation = worker.submit(
            Runnable {
                // LinkageError is an Error rather than an Exception, so it needs its own catch to
                // become a failed result instead of killing the worker task.
                val success = try {
                    OfflineWakeModel.prepare(applicationContext)
                    true
                } catch (_: Exception) {
                    false
                } catch (_: LinkageError) {
                    false
                }
                // The result is handled on the main thread, where the other fields are changed,
                // and is ignored if cancelled, destroyed or the runtime was replaced.
                handler.post {
                    if (epoch != preparationEpoch || destroyed || runtime !== active) return@post
                    preparation = null
                    restoreTimeout?.let(handler::removeCallbacks)
                    restoreTimeout = null
                    // Settings or permission may have changed during the load, so both are checked
                    // again before the microphone is used.
                    if (
                        !LocalSettings(this).wakeEnabled ||
                        !PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO)
                    ) {
                        wakePower.stop()
                        stopSelf()
                        return@post
                    }
                    if (success) active.startWake() else {
                        PremierStatus.current = VoiceDisplay(
                            "호출 모델을 준비하지 못했어요",
                            "앱을 열어 시작 버튼을 다시 눌러 주세요.",
                        )
                        wakePower.stop()
                        stopSelf()
                    }
                }
            },
        )
    }

    private fun cancelPreparation() {
        // Bumping the epoch invalidates queued callbacks even when cancel(true) cannot interrupt
        // the load; clearing the future lets the next restoreWake start a new attempt.
        preparationEpoch++
        preparation?.cancel(true)
        preparation = null
        restoreTimeout?.let(handler::removeCallbacks)
        restoreTimeout = null
    }

    override fun onDestroy() {
        // Set first so callbacks already queued return early during teardown.
        destroyed = true
        cancelPreparation()
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        // Cleared only if it still points here, since a newer instance may already have replaced
        // it.
        if (liveService.get() === this) liveService.clear()
        wakePower.stop()
        unregisterReceiver(screenOff)
        runtime?.close()
        runtime = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val STOP = "com.galnoza.premier.STOP"
        const val SESSION = "com.galnoza.premier.SESSION"
        const val PRACTICE = "com.galnoza.premier.PRACTICE"
        const val AI = "com.galnoza.premier.AI"
        const val WAKE = "com.galnoza.premier.WAKE"
        /**
         * Held weakly so the companion does not keep a destroyed service in memory.
         */
        private var liveService: WeakReference<PremierVoiceService?> = WeakReference(null)

        /**
         * True only when a live instance exists and has not entered onDestroy.
         */
        fun isRunning(): Boolean = liveService.get()?.destroyed == false

        fun start(context: Context, session: Boolean) {
            startAction(context, if (session) SESSION else WAKE)
        }

        fun startPractice(context: Context) {
            startAction(context, PRACTICE)
        }

        fun startAi(context: Context) {
            startAction(context, AI)
        }

        fun aiCommand(command: String) {
            // The command is dropped when no service or runtime exists.
            liveService.get()?.runtime?.onAiCommand(command)
        }

        fun lockPolicyChanged() {
            liveService.get()?.runtime?.onLockPolicyChanged()
        }

        private fun startAction(context: Context, action: String) {
            // Checked before starting, since a microphone foreground service without the
            // permission would fail; a refused start is reported through the status instead of
            // thrown.
            if (!PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO)) {
                PremierStatus.current =
                    VoiceDisplay("마이크 허용이 필요해요", "초기 설정에서 마이크를 허용해 주세요.")
                return
            }
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, PremierVoiceService::class.java).setAction(action),
                )
            } catch (_: RuntimeException) {
                PremierStatus.current = VoiceDisplay(
                    "기기에서 음성 실행을 허용하지 않았어요",
                    "앱을 열어 초기 설정을 확인해 주세요.",
                )
            }
        }

        fun stop(context: Context) {
            val settings = LocalSettings(context)
            // Read before teardown so the final message reflects whether an SMS was already being
            // sent.
            val activeSms = PremierStatus.current.sendingSms
            // Turned off first so neither a sticky restart nor a pending restoreWake resumes
            // listening.
            settings.wakeEnabled = false
            liveService.get()?.stopImmediately()
            OfflineWakeModel.releasePrepared()
            context.stopService(Intent(context, PremierVoiceService::class.java))
            PremierStatus.current = VoiceDisplay(
                "왕눈이를 잠시 쉬게 했어요",
                if (activeSms) {
                    "이미 요청한 문자는 전송될 수 있어요. 문자 앱에서 결과를 확인해 주세요."
                } else {
                    "초기 설정에서 다시 시작할 수 있어요."
                },
            )
        }
    }

    /**
     * `runtime` is cleared before `stop`, so a `prepareWake` callback fired during shutdown
     * finds null and does not restore wake.
     */
    private fun stopImmediately() {
        // Loading is cancelled before the runtime is closed, so a completion cannot call startWake
        // on it.
        cancelPreparation()
        wakePower.stop()
        val active = runtime
        runtime = null
        active?.stop()
        active?.close()
    }
}
