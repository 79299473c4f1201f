package com.galnoza.premier

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.galnoza.premier.core.Contact
import com.galnoza.premier.core.EasyStartFlow
import com.galnoza.premier.core.EasyStartPhase
import com.galnoza.premier.core.TtsReadiness
import com.galnoza.premier.device.AiConnectionSettings
import com.galnoza.premier.device.EasyStartConnection
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import com.galnoza.premier.device.PreparationProbe
import com.galnoza.premier.ui.PremierTheme
import com.galnoza.premier.voice.PremierStatus
import com.galnoza.premier.voice.PremierVoiceService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    private var welcomeOffered = false
    private var importing by mutableStateOf(false)
    private var revision by mutableIntStateOf(0)
    private var notice by mutableStateOf("")
    private var contacts by mutableStateOf<List<Contact>>(emptyList())
    /**
     * One thread, so background tasks run strictly one after another.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var foreground by mutableStateOf(false)
    private var outputReadiness by mutableStateOf(TtsReadiness.CHECKING)
    private var easyStart by mutableStateOf(EasyStartFlow())
    private var voiceHandoffUpdate by mutableStateOf<Long?>(null)
    private var easyMessage by mutableStateOf("")
    private val preparation by lazy { PreparationProbe(this) }
    private val permission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Bumping revision makes the screen re-read permission and settings state.
            revision++
        }
    private val easyMicrophone: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Denied without a rationale means the system will no longer show the prompt
            val blocked = !granted && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            easyStart = easyStart.permissionResult(granted, blocked)
            revision++
            continueEasyStart()
        }
    private val assistant: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            revision++
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = resumeEnabledWake()
        })
        // Keeps screenshots, screen recording and the recents thumbnail from capturing the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        easyStart = EasyStartFlow.restore(savedInstanceState?.getBoolean(EASY_REQUEST_KEY) == true)
        welcomeOffered = savedInstanceState?.getBoolean(WELCOME_OFFERED_KEY) == true
        setContent {
            PremierTheme {
                // Setup controls stay disabled while an import is running.
                CompositionLocalProvider(LocalSetupEnabled provides !importing) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        PremierScreen()
                    }
                }
            }
        }
    }

    /**
     * Clears loaded contacts whenever the phone is still locked on resume.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        isShown = true
        revision++
        if (!PhoneActions.isUnlocked(this)) contacts = emptyList()
    }

    private fun resumeEnabledWake() {
        val status = PremierStatus.current
        // Wake starts only if nothing else holds the voice path: no running service, no pending
        // handoff, no active or call-waiting status, and no wake session already owned.
        if (
            LocalSettings(this).wakeEnabled &&
            PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO) &&
            PhoneActions.isUnlocked(this) &&
            !PremierVoiceService.isRunning() &&
            voiceHandoffUpdate == null &&
            !status.active &&
            !status.waitingForCall &&
            !status.wake.ownsWakeSession
        ) startVoice(false)
    }

    override fun onPause() {
        foreground = false
        isShown = false
        preparation.close()
        super.onPause()
    }

    override fun onStop() {
        // Readiness goes back to CHECKING so it is probed again after returning.
        easyStart = easyStart.pause()
        outputReadiness = TtsReadiness.CHECKING
        super.onStop()
    }

    override fun onDestroy() {
        preparation.close()
        // Interrupts any running task and drops queued ones.
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only whether the flow was past IDLE survives recreation. restore() rebuilds the flow
        // from that flag, so the exact phase is not kept.
        outState.putBoolean(EASY_REQUEST_KEY, easyStart.phase != EasyStartPhase.IDLE)
        outState.putBoolean(WELCOME_OFFERED_KEY, welcomeOffered)
        super.onSaveInstanceState(outState)
    }

    private fun beginEasyStart(mode: String) {
        if (!foreground || isDestroyed || !PhoneActions.isUnlocked(this) || importing) return
        val settings = LocalSettings(this)
        try {
            EasyStartConnection(settings, AiConnectionSettings(this)).run {
                // Any other mode saves nothing but still continues the flow.
                when (mode) {
                    "ai" -> useHostedAi()
                    "local" -> useLocal()
                }
            }
        } catch (_: Exception) {
            // The early return leaves easyStartChosen and welcomeOffered unset, so the choice can
            // be retried.
            easyStart = EasyStartFlow(EasyStartPhase.ERROR)
            easyMessage = "시작 설정을 저장하지 못했어요. 다시 누르거나 휴대폰 기능만 시작해 주세요."
            return
        }
        settings.easyStartChosen = true
        welcomeOffered = true
        preparation.close()
        outputReadiness = TtsReadiness.CHECKING
        val permitted = PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO)
        // Before the first request the rationale check is also false. Without microphoneRequested,
        // a permission that was never asked would look permanently blocked.
        val blocked = settings.microphoneRequested && !permitted &&
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        easyStart = easyStart.request(permitted, blocked)
        easyMessage = ""
        revision++
        if (easyStart.phase == EasyStartPhase.PERMISSION) {
            // Set before launching, so a later denial without rationale counts as blocked.
            settings.microphoneRequested = true
            easyMicrophone.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            continueEasyStart()
        }
    }

    companion object {
        private const val EASY_REQUEST_KEY = "easy-request"
        private const val WELCOME_OFFERED_KEY = "welcome-offered"
        /**
         * Static, so it tracks whichever activity instance resumed or paused last rather than this
         * instance.
         */
        private var isShown = false
        val visible get() = isShown
    }
}
