/*
 * Hosts the setup and status screen for the voice helper, built with Compose from state fields
 * held by the activity. Easy start taps go through beginEasyStart, which saves the connection
 * choice, may show the microphone prompt, and hands off to continueEasyStart. That method imports
 * the offline wake model on a one-thread worker when the model is missing, and starts the voice
 * service once the flow allows it. Worker results return through runOnUiThread and are dropped
 * after destruction. Permission and settings results only bump a revision counter, which makes the
 * screen re-read grants, readiness and stored settings.
 */
package com.galnoza.premier

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.galnoza.premier.assistant.PremierAssistantService
import com.galnoza.premier.core.Contact
import com.galnoza.premier.core.DeviceReadiness
import com.galnoza.premier.core.EasyStartFlow
import com.galnoza.premier.core.EasyStartPhase
import com.galnoza.premier.core.PreparationStep
import com.galnoza.premier.core.TtsReadiness
import com.galnoza.premier.device.AiConnectionSettings
import com.galnoza.premier.device.AiProvider
import com.galnoza.premier.device.DeviceContacts
import com.galnoza.premier.device.EasyStartConnection
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import com.galnoza.premier.device.PreparationProbe
import com.galnoza.premier.device.SmsAccess
import com.galnoza.premier.device.SmsPreparation
import com.galnoza.premier.ui.AiAnswerCard
import com.galnoza.premier.ui.AiConnectionCard
import com.galnoza.premier.ui.AiPreparationCard
import com.galnoza.premier.ui.EasyStartCard
import com.galnoza.premier.ui.LocalInfoCard
import com.galnoza.premier.ui.LockScreenCard
import com.galnoza.premier.ui.Muted
import com.galnoza.premier.ui.PracticeCard
import com.galnoza.premier.ui.PremierHero
import com.galnoza.premier.ui.PremierTheme
import com.galnoza.premier.ui.PreparationCard
import com.galnoza.premier.ui.SettingToggle
import com.galnoza.premier.ui.SmsPreparationCard
import com.galnoza.premier.ui.VoiceStatusCard
import com.galnoza.premier.ui.WakeHomeCard
import com.galnoza.premier.voice.OfflineWakeModel
import com.galnoza.premier.voice.PremierStatus
import com.galnoza.premier.voice.PremierVoiceService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Defaults to true where no provider is set. onCreate provides !importing, so every SetupButton on
 * the screen is disabled while the wake model is being imported, whatever its own enabled argument
 * says.
 */
internal val LocalSetupEnabled = compositionLocalOf { true }

/**
 * Card with a title marked as a heading for screen readers, followed by the caller's content in a
 * column spaced 14 dp apart.
 */
@Composable
internal fun SetupCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )
            content()
        }
    }
}

/**
 * Full-width outlined button at least 56 dp tall. It is enabled only when both its own flag and
 * LocalSetupEnabled are true, so a button passed enabled = true still greys out during an import.
 */
@Composable
internal fun SetupButton(
    label: String,
    enabled: Boolean = true,
    action: () -> Unit
) {
    OutlinedButton(
        onClick = action,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled && LocalSetupEnabled.current
    ) { Text(label, fontSize = 16.sp) }
}

/**
 * Most screen state lives in Compose state fields, so assigning one recomposes PremierScreen.
 * welcomeOffered is a plain field, and changing it alone does not trigger recomposition.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set once the spoken welcome has been considered. It is saved in the instance bundle, so a
     * recreated activity does not offer the welcome again.
     */
    private var welcomeOffered = false
    /**
     * True from the moment a wake model import is handed to the worker until its result is applied
     * on the UI thread. While it is true, beginEasyStart returns early, continueEasyStart does not
     * start a second import, and setup controls are disabled.
     */
    private var importing by mutableStateOf(false)
    /**
     * Bumped after any change the screen cannot observe by itself, such as a permission result or
     * a saved setting, and PremierScreen keys its remember blocks on it. Example: a granted
     * contacts prompt raises it from 4 to 5, so contactsReady is recomputed on the next
     * composition.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Shown at the bottom of the screen in a polite live region; an empty string hides the text.
     */
    private var notice by mutableStateOf("")
    /**
     * Filled by a worker load when the contact list is opened, and emptied in onResume while the
     * device is locked, so names are not kept on screen after a relock.
     */
    private var contacts by mutableStateOf<List<Contact>>(emptyList())
    /**
     * Has one thread, so a model import and a contact load never run at the same time. It is shut
     * down in onDestroy, and each task posts its result back with runOnUiThread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True only between onResume and onPause. beginEasyStart, continueEasyStart, startVoice and
     * the screen effects all check it.
     */
    private var foreground by mutableStateOf(false)
    /**
     * Text-to-speech readiness as last reported by the preparation probe. It is reset to CHECKING
     * on stop and when an easy start begins, so a stale result is not used for the next launch
     * decision.
     */
    private var outputReadiness by mutableStateOf(TtsReadiness.CHECKING)
    /**
     * Immutable flow value. Each transition replaces it with the result of a method such as
     * request, refresh or launched, and the new value is a key of the effect that continues the
     * flow.
     */
    private var easyStart by mutableStateOf(EasyStartFlow())
    /**
     * Holds PremierStatus.updateNumber as captured when a voice start was requested, or null.
     * While it is set, resumeEnabledWake skips its restart. While it also equals the live number,
     * the screen treats the service as still starting and keeps the probe closed.
     */
    private var voiceHandoffUpdate by mutableStateOf<Long?>(null)
    /**
     * Text shown only in the ERROR phase; it is always set together with an ERROR transition.
     */
    private var easyMessage by mutableStateOf("")
    /**
     * Created on first use. It is closed whenever voice is started or stopped, and on pause and
     * destroy, so it does not keep running beside a voice session or in the background.
     */
    private val preparation by lazy { PreparationProbe(this) }
    /**
     * The result map is ignored; the revision bump makes the screen re-read every grant through
     * PhoneActions.permitted.
     */
    private val permission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            revision++
        }
    /**
     * Handles the microphone prompt started by beginEasyStart and feeds the answer back into the
     * flow.
     */
    private val easyMicrophone: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Denied without a rationale means the system will no longer show the prompt
            val blocked = !granted && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            // continueEasyStart then returns at once if the new flow is not requested or is still
            // in PERMISSION; otherwise it refreshes readiness and may import or launch.
            easyStart = easyStart.permissionResult(granted, blocked)
            revision++
            continueEasyStart()
        }
    /**
     * Receives the result of the assistant role request or the voice input settings screen. Only
     * the revision bump is needed, so that assistantReady is read again.
     */
    private val assistant: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            revision++
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer's onResume runs after the activity's own onResume has returned. So
        // foreground is already true and the lifecycle is already RESUMED when resumeEnabledWake
        // calls startVoice.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = resumeEnabledWake()
        })
        // FLAG_SECURE keeps the window out of screenshots, screen recordings and the recent apps
        // thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Only a boolean survives recreation: true means the flow was past IDLE when saved, and
        // EasyStartFlow.restore receives that flag. A null bundle on first launch reads as false.
        easyStart = EasyStartFlow.restore(savedInstanceState?.getBoolean(EASY_REQUEST_KEY) == true)
        // Missing on first launch, so it starts false.
        welcomeOffered = savedInstanceState?.getBoolean(WELCOME_OFFERED_KEY) == true
        setContent {
            PremierTheme {
                // Providing !importing here is what disables every SetupButton during an import.
                CompositionLocalProvider(LocalSetupEnabled provides !importing) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        PremierScreen()
                    }
                }
            }
        }
    }

    /**
     * Marks the screen as in front and publishes that through the companion's visible flag.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        isShown = true
        // The bump re-reads grants and settings that may have changed in system screens while the
        // activity was away. Contacts are then dropped if the device is locked.
        revision++
        if (!PhoneActions.isUnlocked(this)) contacts = emptyList()
    }

    /**
     * Restarts wake detection on resume only when all of these hold: the user enabled it earlier,
     * the microphone is granted, and the device is unlocked. The service, a start handoff, and any
     * active, call-waiting or wake session must also be absent. Any single failed check skips the
     * restart.
     */
    private fun resumeEnabledWake() {
        val status = PremierStatus.current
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

    /**
     * Clears the in-front flags and closes the probe, so nothing prepares speech while the screen
     * is covered.
     */
    override fun onPause() {
        foreground = false
        isShown = false
        preparation.close()
        super.onPause()
    }

    /**
     * Moves the flow to its paused form. The readiness reset forces a fresh text-to-speech check
     * when the screen comes back.
     */
    override fun onStop() {
        easyStart = easyStart.pause()
        outputReadiness = TtsReadiness.CHECKING
        super.onStop()
    }

    /**
     * shutdownNow attempts to interrupt a running import. Any result the import still posts is
     * ignored, because each runOnUiThread block checks isDestroyed.
     */
    override fun onDestroy() {
        preparation.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An IDLE flow saves false; any other phase, ERROR included, saves true.
        outState.putBoolean(EASY_REQUEST_KEY, easyStart.phase != EasyStartPhase.IDLE)
        outState.putBoolean(WELCOME_OFFERED_KEY, welcomeOffered)
        super.onSaveInstanceState(outState)
    }

    /**
     * Entry point for the easy start buttons, ignored when not in front, destroyed, locked or
     * importing. Mode "ai" or "local" stores the matching connection choice. Any other string,
     * such as "resume", calls neither method and only reruns the flow.
     */
    private fun beginEasyStart(mode: String) {
        if (!foreground || isDestroyed || !PhoneActions.isUnlocked(this) || importing) return
        val settings = LocalSettings(this)
        try {
            // A failure while saving the choice ends in the ERROR phase and returns before
            // easyStartChosen is set, so a retry goes through this same path.
            EasyStartConnection(settings, AiConnectionSettings(this)).run {
                when (mode) {
                    "ai" -> useHostedAi()
                    "local" -> useLocal()
                }
            }
        } catch (_: Exception) {
            easyStart = EasyStartFlow(EasyStartPhase.ERROR)
            easyMessage = "시작 설정을 저장하지 못했어요. 다시 누르거나 휴대폰 기능만 시작해 주세요."
            return
        }
        // Recorded only after the connection is saved; the card's canResume flag and the welcome
        // guidance both read it.
        settings.easyStartChosen = true
        welcomeOffered = true
        // The probe is closed and TTS readiness reset, so this start checks speech output afresh.
        preparation.close()
        outputReadiness = TtsReadiness.CHECKING
        val permitted = PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO)
        // shouldShowRequestPermissionRationale is also false before the first prompt, so
        // microphoneRequested tells never-asked apart from no-longer-promptable. Example: on the
        // first tap, with no grant and no rationale, the flag is false, so blocked is false and
        // the prompt is shown. Once the system stops offering the prompt, the flag is true and the
        // rationale false, so blocked is true.
        val blocked = settings.microphoneRequested && !permitted &&
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        easyStart = easyStart.request(permitted, blocked)
        easyMessage = ""
        revision++
        if (easyStart.phase == EasyStartPhase.PERMISSION) {
            // The flag is stored before launching so that a later tap can detect a blocked
            // microphone; the launcher callback continues the flow.
            settings.microphoneRequested = true
            easyMicrophone.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            // In every other phase the flow continues directly; continueEasyStart returns at once
            // if the new flow is not requested.
            continueEasyStart()
        }
    }

    /**
     * Drives the flow forward. It is called from the permission callback, beginEasyStart, the
     * import result, a screen effect and ContinueEasyStartIfIdle. The phase is refreshed from
     * device readiness even when the screen is not in front, but imports and launches happen only
     * while resumed and unlocked.
     */
    internal fun continueEasyStart() {
        if (isDestroyed || !easyStart.requested || easyStart.phase == EasyStartPhase.PERMISSION) return
        // Reads readiness with the last known TTS state rather than waiting for a new probe
        // report.
        val readiness = PreparationProbe.read(this, outputReadiness)
        easyStart = easyStart.refresh(readiness)
        if (!foreground || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !PhoneActions.isUnlocked(this)
        ) return
        // A missing wake model starts one import and returns. If an import is already running,
        // execution falls through to the launch check, which sees readiness that still lacks the
        // model.
        if (!readiness.modelsPresent && !importing) {
            importing = true
            // The import runs off the main thread, and its outcome is turned into an optional
            // message.
            worker.execute {
                // null when the wake model is ready, otherwise the message to show
                val error = runCatching { OfflineWakeModel.prepare(applicationContext) }
                    .fold(
                        { null },
                        {
                            // runCatching catches every Throwable. The fold maps Exception, and
                            // LinkageError (which covers a native library that fails to load), to
                            // messages, and rethrows any other Error on the worker thread.
                            when (it) {
                                is Exception ->
                                    "호출 모델을 준비하지 못했어요. 저장 공간을 확인하고 시작 버튼을 다시 눌러 주세요."
                                is LinkageError ->
                                    "이 기기에서는 호출 엔진을 불러오지 못했어요. 상세 설정에서 음성 대화를 시험해 주세요."
                                else -> throw it
                            }
                        }
                    )
                // Results are applied on the main thread, where the rest of the activity state is
                // written.
                runOnUiThread {
                    // The activity may have been destroyed while the import ran.
                    if (isDestroyed) return@runOnUiThread
                    importing = false
                    // A failure puts the flow into ERROR, where easyStatus shows this message, and
                    // the flow then waits for a new tap.
                    if (error != null) {
                        easyStart = EasyStartFlow(EasyStartPhase.ERROR)
                        easyMessage = error
                    }
                    // On success, continueEasyStart runs again; it now reads readiness with the
                    // model present and can go on to launch.
                    revision++
                    if (error == null) continueEasyStart()
                }
            }
            return
        }
        // Launching needs whatever canLaunch checks against readiness, plus being in front and
        // unlocked. On launch, wake is stored as enabled, so resumeEnabledWake can restart it
        // after later resumes.
        if (easyStart.canLaunch(readiness, foreground, PhoneActions.isUnlocked(this))) {
            easyStart = easyStart.launched()
            preparation.close()
            LocalSettings(this).wakeEnabled = true
            startVoice(interactive = false)
            revision++
        }
    }

    /**
     * Maps each phase to the status line of the easy start card. Only ERROR uses the stored
     * easyMessage, and IDLE shows nothing.
     */
    private fun easyStatus(): String = when (easyStart.phase) {
        EasyStartPhase.IDLE -> ""
        EasyStartPhase.PERMISSION -> "마이크 권한 창에서 허용을 눌러 주세요."
        EasyStartPhase.DENIED -> "마이크가 허용되지 않았어요. 시작 버튼을 다시 누르면 재시도할 수 있어요."
        EasyStartPhase.SETTINGS ->
            "마이크가 차단됐어요. 앱 설정에서 허용한 뒤 돌아와 시작을 눌러 주세요."
        EasyStartPhase.PREPARING -> "1/2 · ‘왕눈아’ 호출 모델을 자동으로 준비하고 있어요. 처음에는 잠시 걸려요."
        EasyStartPhase.CHECKING -> "2/2 · 한국어 음성과 말 알아듣기를 확인하고 있어요."
        EasyStartPhase.TTS -> "한국어 읽어주기 음성이 필요해요. 아래 설정에서 설치하고 돌아와 시작을 눌러 주세요."
        EasyStartPhase.RECOGNITION -> "기기 내 한국어 음성 인식이 없어요. 음성 인식을 설치하거나 전송 안내를 읽고 AI 간편 시작에 동의해 주세요."
        EasyStartPhase.READY -> "준비됐어요. 잠금을 해제한 앱 화면에서 시작해 주세요."
        EasyStartPhase.STARTED -> "이제 ‘왕눈아’라고 불러 주세요. 잠시 쉰 뒤에는 시작 버튼 하나로 다시 준비해요."
        EasyStartPhase.PAUSED -> "준비를 잠시 쉬었어요. 시작 버튼을 누르면 이어서 준비해요."
        EasyStartPhase.ERROR -> easyMessage
    }

    /**
     * Starts a voice session only while resumed, in front and unlocked; otherwise the call does
     * nothing and leaves state unchanged. manualVoice picks the practice session, which does not
     * use interactive.
     */
    private fun startVoice(interactive: Boolean = true, manualVoice: Boolean = false) {
        if (!isDestroyed && foreground &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            PhoneActions.isUnlocked(this)
        ) {
            easyStart = easyStart.launched()
            // Capturing the status number marks a handoff. Until the service publishes a newer
            // status, PremierScreen keeps the probe closed, and until it is cleared,
            // resumeEnabledWake does not start another session.
            voiceHandoffUpdate = PremierStatus.updateNumber
            preparation.close()
            if (manualVoice) PremierVoiceService.startPractice(this)
            else PremierVoiceService.start(this, interactive)
        }
    }

    /**
     * Moves the flow to PAUSED, clears any handoff so the probe and automatic restart are allowed
     * again, stops the service and bumps revision. Unlike startVoice, it has no lifecycle or lock
     * checks.
     */
    private fun stopVoice() {
        easyStart = EasyStartFlow(EasyStartPhase.PAUSED)
        voiceHandoffUpdate = null
        preparation.close()
        PremierVoiceService.stop(this)
        revision++
    }

    /**
     * Import path for the wake setup button. It runs the same model preparation as
     * continueEasyStart, but the outcome only sets notice and does not advance the easy start
     * flow.
     */
    private fun prepareOfflineWake() {
        if (importing || isDestroyed) return
        importing = true
        notice = "무료 호출 모델을 준비하고 있어요. 처음에는 잠시 걸릴 수 있어요."
        worker.execute {
            // The success message is the value of runCatching. A thrown Exception or LinkageError
            // becomes a failure message, and any other Throwable is rethrown on the worker.
            val result = runCatching {
                OfflineWakeModel.prepare(applicationContext)
                "무료 호출 모델을 준비했어요. 호출 감지를 시작한 뒤 ‘왕눈아’라고 불러 주세요."
            }.getOrElse {
                when (it) {
                    is Exception ->
                        "호출 모델을 준비하지 못했어요. 저장 공간과 앱 설치 상태를 확인해 주세요."
                    is LinkageError ->
                        "이 기기에서 무료 호출 엔진을 불러오지 못했어요. 기기 호환성 확인이 필요해요."
                    else -> throw it
                }
            }
            // Applied only if the activity still exists; importing is cleared in both outcomes.
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                importing = false
                notice = result
                revision++
            }
        }
    }

    /**
     * On Q and later, asks for the assistant role when the role manager offers it; otherwise it
     * opens voice input settings. A RuntimeException from launching, such as no screen for the
     * action, becomes a notice.
     */
    private fun chooseAssistant() {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = getSystemService(RoleManager::class.java)
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
                    roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT)
                } else Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            } else Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            assistant.launch(intent)
        } catch (_: RuntimeException) {
            notice = "기기 설정에서 기본 디지털 어시스턴트를 왕눈이로 지정해 주세요."
        }
    }

    /**
     * Handles the wake card's prepare tap according to the next wake step. It takes state holders
     * rather than plain values because it runs outside composition and must open sections there.
     * Steps not listed, the wake engine step among them, open setup and the wake section and bump
     * the focus counter, so the wake heading scrolls into view.
     */
    private fun onWakeStepTapped(readiness: DeviceReadiness, setupExpanded: MutableState<Boolean>, wakeExpanded: MutableState<Boolean>, wakeFocusRequest: MutableIntState) {
        when (readiness.wakeStep) {
            // The result only bumps revision, after which readiness and the next step are read
            // again.
            PreparationStep.MICROPHONE -> permission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            PreparationStep.VOICE_OUTPUT -> try {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } catch (e: RuntimeException) {
                notice = "기기 설정에서 한국어 글자 읽어주기 음성을 확인해 주세요."
            }
            PreparationStep.RECOGNITION -> {
                setupExpanded.value = true
                notice = "초기 설정에서 음성 인식과 온라인 허용 여부를 확인해 주세요."
            }
            PreparationStep.ASSISTANT -> chooseAssistant()
            else -> {
                setupExpanded.value = true
                wakeExpanded.value = true
                // Incrementing rather than setting changes the effect key even when the sections
                // are already open, so every tap scrolls again.
                wakeFocusRequest.intValue += 1
            }
        }
    }

    /**
     * Lists up to ten matching contacts, each with an editable alias. The open flag lives in a
     * holder from PremierScreen, so it survives collapsing the family section.
     */
    @Composable
    private fun ColumnScope.contactAliases(enabled: Boolean, contactsOpen: MutableState<Boolean>, settings: LocalSettings) {
        var showContacts by contactsOpen
        Text("연락처에 큰딸, 작은딸처럼 부를 이름을 하나씩 붙여요. 같은 별칭이 여러 번호에 있으면 왕눈이가 다시 물어요.")
        // Each open starts a fresh load on the worker, while closing keeps the last loaded list. A
        // RuntimeException from loading yields an empty list.
        SetupButton(if (showContacts) "연락처 목록 닫기" else "별칭 등록할 연락처 보기", enabled) {
            showContacts = !showContacts
            if (showContacts) worker.execute {
                val loaded = try {
                    DeviceContacts.load(this@MainActivity)
                } catch (e: RuntimeException) {
                    emptyList()
                }
                // Contacts are only shown while the device is unlocked
                runOnUiThread { if (!isDestroyed && PhoneActions.isUnlocked(this@MainActivity)) contacts = loaded }
            }
        }
        if (showContacts) {
            // The search text is remembered inside the open branch, so it resets to empty each
            // time the list is closed and reopened.
            val filter = remember { mutableStateOf("") }
            val searchText by filter
            OutlinedTextField(searchText, { filter.value = it }, Modifier.fillMaxWidth(), label = { Text("이름 검색") })
            // Keeps contacts whose name contains the search text (a case-sensitive match), removes
            // duplicates by id, and keeps the first ten. Example: twelve matches, two of which
            // share an id, give eleven distinct contacts, and ten of them are shown.
            val visibleContacts = contacts.filter { it.name.contains(searchText) }.distinctBy { it.id }.take(10)
            if (visibleContacts.isEmpty()) Text("표시할 연락처가 없어요. 연락처 권한과 등록된 번호를 확인해 주세요.")
            visibleContacts.forEach { contact ->
                key(contact.id) {
                // Starts from the first stored alias for the contact, or empty; the field caps
                // input at 30 characters.
                val alias = remember { mutableStateOf(settings.aliases(contact.id).firstOrNull().orEmpty()) }
                val value by alias
                Text("${contact.name} · 끝자리 ${contact.lastDigits}", fontWeight = FontWeight.Bold)
                OutlinedTextField(value, { alias.value = it.take(30) }, Modifier.fillMaxWidth(), label = { Text("${contact.name}님의 별칭") }, singleLine = true)
                // Saves the field's current text as it stands, even if the user never edited it;
                // the notice says the alias applies from the next conversation.
                SetupButton("${contact.name}님의 별칭 저장") {
                    settings.saveAlias(contact.id, alias.value)
                    notice = "별칭을 저장했어요. 다음 대화부터 적용돼요."
                }
            }
            }
        }
    }

    /**
     * Builds the whole screen. Values read through remember(currentRevision) are cached until
     * revision changes, so grants, settings and readiness are re-read only on a bump or when their
     * other keys change.
     */
    @Composable
    private fun PremierScreen() {
        val settings = remember { LocalSettings(this) }
        val ai = remember { AiConnectionSettings(this) }
        val currentRevision = revision
        val aiConfigured = remember(currentRevision) { ai.configured }
        // Without a configured connection, the provider shown is the default enum value; with one,
        // a stored null provider falls back to that same value.
        val aiProvider = remember(currentRevision) {
            if (aiConfigured) ai.provider ?: AiProvider.GEMINI_TAVILY else AiProvider.GEMINI_TAVILY
        }
        val microphoneReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO) }
        val contactsReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.READ_CONTACTS) }
        val callPermissionReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.CALL_PHONE) }
        val phoneStateReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.READ_PHONE_STATE) }
        val assistantReady = remember(currentRevision) { PremierAssistantService.active(this) }
        val ttsReadiness = outputReadiness
        // Read on each composition and used as a key below, so readiness is recomputed once the
        // model becomes prepared.
        val offlineWakeReady = OfflineWakeModel.isPrepared()
        // Recomputed on a revision bump, on a new TTS report from the probe, or on a change in
        // model state.
        val readiness = remember(currentRevision, ttsReadiness, offlineWakeReady) { PreparationProbe.read(this, outputReadiness) }
        val smsAvailability = remember(currentRevision) { SmsAccess.read(this) }
        val status = PremierStatus.current
        // Any active conversation, wait after a call, or wake session counts as voice running.
        // While it is true, detailed setup is hidden and both the probe and the flow effect hold
        // back.
        val realVoiceRunning = status.active || status.waitingForCall || status.wake.ownsWakeSession
        val voiceUpdate = PremierStatus.updateNumber
        // True while a start request's captured number still equals the live one. Example: a start
        // at updateNumber 7 keeps the handoff until the service publishes 8; the effect below then
        // clears voiceHandoffUpdate.
        val voiceHandoff = voiceHandoffUpdate != null && voiceHandoffUpdate == voiceUpdate
        LaunchedEffect(voiceUpdate) {
            if (voiceHandoffUpdate != null && voiceHandoffUpdate != voiceUpdate) voiceHandoffUpdate = null
        }
        // Runs the readiness probe only while in front with no voice, import or handoff, and
        // closes it otherwise. The probe's TTS report updates outputReadiness, which recomputes
        // readiness and so re-runs the effect that continues easy start.
        LaunchedEffect(foreground, realVoiceRunning, currentRevision, importing, voiceHandoff) {
            if (foreground && !realVoiceRunning && !importing && !voiceHandoff) {
                val touchGuidance = getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
                // Spoken guidance is passed only for a first-time, unlocked user with touch
                // exploration off. welcomeOffered is then set in every case, so later runs pass
                // null.
                val guidance = if (!welcomeOffered && !settings.easyStartChosen && !touchGuidance && PhoneActions.isUnlocked(this@MainActivity)) {
                    "왕눈이예요. 화면의 전송 안내를 확인하고 동의하고 왕눈이 시작, 또는 휴대폰 기능만 시작을 눌러 주세요. 마이크를 허용하면 자동으로 준비해요."
                } else null
                welcomeOffered = true
                preparation.start(guidance) { outputReadiness = it.tts }
            } else {
                preparation.close()
            }
        }
        LaunchedEffect(
            foreground,
            readiness,
            easyStart,
            importing,
            realVoiceRunning
        ) {
            // Easy start is continued whenever one of these keys changes while the screen is in
            // front and no session or import runs; it returns at once unless a start was
            // requested. Unlike preparation above, voiceHandoff is not checked here.
            if (foreground && !realVoiceRunning && !importing) continueEasyStart()
        }

        // Kept as MutableState objects so that onWakeStepTapped can change them from outside
        // composition; the delegated vars read and write the same state.
        val setupState = remember { mutableStateOf(false) }
        var setupExpanded by setupState
        val wakeState = remember { mutableStateOf(false) }
        var wakeExpanded by wakeState
        var familyExpanded by remember { mutableStateOf(false) }
        val familyContacts = remember { mutableStateOf(false) }
        // Focus requests are counters. Zero means none yet, so merely opening setup does not
        // scroll, and each increment re-runs the matching effect.
        val wakeFocusState = remember { mutableIntStateOf(0) }
        var wakeFocusRequest by wakeFocusState
        val wakeFocus = remember { BringIntoViewRequester() }
        val aiFocus = remember { BringIntoViewRequester() }
        var aiFocusRequest by remember { mutableIntStateOf(0) }
        // Scroll the AI connection card into view after a request from the AI preparation card.
        LaunchedEffect(setupExpanded, realVoiceRunning, aiFocusRequest) {
            if (setupExpanded && !realVoiceRunning && aiFocusRequest > 0) aiFocus.bringIntoView()
        }
        // Scroll the wake engine setup into view after a request from the voice status card.
        LaunchedEffect(setupExpanded, wakeExpanded, realVoiceRunning, wakeFocusRequest) {
            if (setupExpanded && wakeExpanded && !realVoiceRunning && wakeFocusRequest > 0) wakeFocus.bringIntoView()
        }
        val scroll = rememberScrollState()
        // A single scrolling column inside the safe drawing area, so content stays clear of system
        // bars and cutouts.
        Column(
            modifier = Modifier.fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(scroll)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PremierHero()
            // The card is working during an import and in the CHECKING and PERMISSION phases. A
            // connection saved with the hosted endpoint compared below counts as configured but not
            // as a custom one. Pause all clears text consent and online recognition before stopping
            // voice. startActivity throws ActivityNotFoundException, a RuntimeException, when no
            // screen handles a settings action, so each opener falls back to a message.
            EasyStartCard(
                phase = easyStart.phase,
                message = easyStatus(),
                working = importing || easyStart.phase == EasyStartPhase.CHECKING ||
                    easyStart.phase == EasyStartPhase.PERMISSION,
                busy = realVoiceRunning,
                canResume = settings.easyStartChosen || aiConfigured,
                customConnection = aiConfigured && ai.endpoint != EasyStartConnection.HOSTED_ENDPOINT,
                aiConsent = settings.aiTextConsent,
                onAi = { beginEasyStart("ai") },
                onLocal = { beginEasyStart("local") },
                onResume = { beginEasyStart("resume") },
                onAppSettings = { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) },
                onVoiceSettings = {
                    try { startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)) }
                    catch (e: RuntimeException) { easyMessage = "기기 설정에서 음성 인식을 찾아 주세요." }
                },
                onTtsSettings = {
                    try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    catch (e: RuntimeException) { easyMessage = "기기 설정에서 한국어 읽어주기를 찾아 주세요." }
                },
                onWithdraw = {
                    settings.aiTextConsent = false
                    settings.allowNetworkRecognition = false
                    stopVoice()
                }
            )
            // Recovery opens setup and the wake section and bumps the wake focus counter, which
            // scrolls the wake heading into view.
            VoiceStatusCard(
                state = status,
                onRecovery = {
                    setupExpanded = true
                    wakeExpanded = true
                    wakeFocusRequest += 1
                },
                onPause = { stopVoice() }
            )
            if (setupExpanded || realVoiceRunning) {
                // Shown while setup is open or voice is running. Its start stores wakeEnabled, so
                // resumeEnabledWake can restart detection after later resumes, then bumps revision
                // and starts a non-interactive session.
                WakeHomeCard(
                    device = readiness,
                    state = status,
                    importing = importing,
                    onPrepare = { onWakeStepTapped(readiness, setupState, wakeState, wakeFocusState) },
                    onStart = {
                        settings.wakeEnabled = true
                        revision += 1
                        startVoice(interactive = false)
                    },
                    onStop = { stopVoice() }
                )
            }
            // Shown only while the status carries an AI reading. Commands are accepted only while
            // that status reports listening, and they go straight to the service companion.
            status.aiReading?.let {
                AiAnswerCard(
                    reading = it,
                    canCommand = status.aiListening,
                    onCommand = PremierVoiceService.Companion::aiCommand
                )
            }
            // Read on every composition, so after returning from the battery screen, the revision
            // bump in onResume shows the new exemption.
            val batteryOptimizationIgnored = getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(packageName)
            // A change is stored, bumps revision, and notifies the service through
            // lockPolicyChanged.
            LockScreenCard(
                enabled = settings.lockScreenConversation,
                batteryExempt = batteryOptimizationIgnored,
                onChange = { enabled ->
                    settings.lockScreenConversation = enabled
                    revision += 1
                    PremierVoiceService.lockPolicyChanged()
                },
                onBattery = {
                    try {
                        // Asks the system to exempt this package from battery optimisation;
                        // devices without that screen fall back to a notice.
                        startActivity(Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")
                        ))
                    } catch (e: RuntimeException) {
                        notice = "휴대폰 앱 설정의 배터리에서 왕눈이를 제한 없음으로 선택해 주세요."
                    }
                }
            )
            if (setupExpanded) {
                // Shown only with setup open. Each tap acts on readiness.voiceStep, the next
                // missing piece for voice conversation.
                PreparationCard(
                    device = readiness,
                    busy = realVoiceRunning,
                    importing = importing,
                    onNext = {
                        when (readiness.voiceStep) {
                            PreparationStep.MICROPHONE -> permission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                            PreparationStep.CONTACTS -> permission.launch(arrayOf(Manifest.permission.READ_CONTACTS))
                            PreparationStep.CALL_PERMISSION -> permission.launch(arrayOf(Manifest.permission.CALL_PHONE))
                            PreparationStep.ASSISTANT -> chooseAssistant()
                            PreparationStep.VOICE_OUTPUT -> {
                                try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                                catch (e: RuntimeException) {
                                    notice = "기기 설정에서 한국어 글자 읽어주기 음성을 확인해 주세요."
                                }
                            }
                            // Unlike the wake card path, this opens the sections without bumping
                            // the focus counter, so the view does not scroll.
                            PreparationStep.WAKE_ENGINE -> {
                                setupExpanded = true
                                wakeExpanded = true
                            }
                            PreparationStep.RECOGNITION -> {
                                setupExpanded = true
                                notice = "초기 설정에서 음성 인식과 온라인 허용 여부를 확인해 주세요."
                            }
                            // Once every step is met, the tap runs an interactive test session;
                            // CHECKING ignores taps while readiness is still being read.
                            PreparationStep.TEST -> startVoice(interactive = true)
                            PreparationStep.CHECKING -> Unit
                        }
                    }
                )
            }
            LocalInfoCard()
            // Disabled while voice runs or a model imports; its start goes through the same
            // lifecycle and lock checks as any other start.
            PracticeCard(
                speechReady = readiness.speechReady,
                busy = realVoiceRunning || importing,
                onStart = { startVoice(manualVoice = true) }
            )
            // The microphone counts as ready only with both the grant and available recognition.
            // The card's setup action bumps aiFocusRequest, which scrolls the connection card into
            // view.
            if (setupExpanded) AiPreparationCard(
                microphone = microphoneReady && readiness.recognitionAvailable,
                tts = readiness.tts,
                busy = realVoiceRunning || importing,
                configured = aiConfigured,
                consent = settings.aiTextConsent,
                provider = aiProvider,
                onSetup = { setupExpanded = true; aiFocusRequest += 1 },
                onInfo = { startVoice(interactive = true) }
            )
            Text(
                "전화와 짧은 문자, 내 목소리로",
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "“큰딸에게 전화해 줘”\n“큰딸에게 문자 보내줘”\n“내용 다시” · “내용 추가”\n“보내줘” 또는 “취소해”",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp,
                lineHeight = 30.sp
            )
            Text(
                "전화는 상대방을, 문자는 상대와 내용을 읽고 다시 확인해요. 큰딸·작은딸은 실제 연락처 이름이나 등록한 별칭이어야 해요.",
                fontSize = 15.sp,
                color = Muted,
                lineHeight = 24.sp
            )
            Text(
                "카카오톡도 말로 준비해요",
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "“카톡 열어 줘” · “카톡 작성해 줘”\n내용을 들은 뒤 “카톡으로 넘겨 줘”",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp,
                lineHeight = 30.sp
            )
            Text(
                "잠금을 풀고 이용해 주세요. 내용만 카톡 공유 화면으로 전달하며, 받는 사람 선택과 최종 전송은 카카오톡에서 직접 해 주세요. 다른 앱을 쓰는 중 화면 열기가 제한되면 왕눈이를 기본 어시스턴트로 지정하거나 왕눈이 앱을 열고 다시 요청해 주세요.",
                fontSize = 15.sp,
                lineHeight = 24.sp
            )
            // The warning about an unconfirmed earlier message is hidden while voice runs.
            if (settings.smsResultUncertain && !realVoiceRunning) {
                Text(
                    "이전 문자의 발송 결과 확인이 필요해요. 같은 내용을 다시 요청하기 전에 문자 앱에서 확인해 주세요.",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 16.sp
                )
            }
            // A plain OutlinedButton rather than a SetupButton, so it follows its own enabled rule
            // instead of LocalSetupEnabled; it is disabled while voice runs or a model imports.
            OutlinedButton(
                onClick = { setupExpanded = !setupExpanded },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = !realVoiceRunning && !importing
            ) { Text(if (setupExpanded) "상세 설정 접기" else "상세 설정과 가족 이름") }
            // Detailed setup is composed only while no voice session runs, so the scroll targets
            // inside it exist only then; the scroll effects check the same condition.
            if (setupExpanded && !realVoiceRunning) {
                // The Box carries the scroll target for the AI connection card.
                Box(Modifier.bringIntoViewRequester(aiFocus)) {
                // Save, clear and consent withdrawal each stop voice first, so a running session
                // ends even if the change then fails.
                AiConnectionCard(
                    endpoint = ai.endpoint,
                    configured = aiConfigured,
                    consent = settings.aiTextConsent,
                    enabled = !importing,
                    provider = aiProvider,
                    onSave = { endpoint, token, provider ->
                        stopVoice()
                        try {
                            // The returned true or false tells the card whether the save worked.
                            // IllegalArgumentException is caught before the general Exception, so
                            // a malformed address or token gets the format message.
                            ai.save(endpoint, token, provider)
                            notice = "${provider.label} 답변 연결을 저장했어요. 질문 전송에 동의한 뒤 연결을 확인해 주세요."
                            revision += 1
                            true
                        } catch (e: IllegalArgumentException) {
                            notice = "서버 주소와 연결 토큰 형식을 확인해 주세요. AI 서비스의 API 키를 여기에 넣지 마세요."
                            false
                        } catch (e: Exception) {
                            notice = "연결을 저장하지 못했어요. 다시 시도해 주세요."
                            false
                        }
                    },
                    onClear = {
                        stopVoice()
                        try {
                            // revision is bumped after either outcome, so the card re-reads its
                            // configured state.
                            ai.clear()
                            notice = "답변 연결과 전송 동의를 지웠어요."
                        } catch (e: Exception) {
                            notice = "연결을 지우지 못했어요. 다시 시도해 주세요."
                        }
                        revision += 1
                    },
                    onConsent = { accepted ->
                        if (!accepted) {
                            // Withdrawing consent also turns off network recognition and stops
                            // voice; granting only stores the flag.
                            settings.allowNetworkRecognition = false
                            stopVoice()
                        }
                        settings.aiTextConsent = accepted
                        revision += 1
                    }
                )
                }
                // Permission buttons here are enabled only until granted, after which they show a
                // granted label. The assistant button stays enabled so the role can be chosen
                // again.
                SetupCard("한 번 준비하면, 목소리로") {
                    Text("첫 설정은 TalkBack이나 도움을 받아 진행할 수 있어요. 권한과 기기 설정을 왕눈이가 대신 허용할 수는 없어요.")
                    Text(
                        "음성으로 시작하기",
                        modifier = Modifier.semantics { heading() },
                        fontWeight = FontWeight.Bold
                    )
                    SetupButton(
                        if (microphoneReady) "마이크 허용됨" else "마이크 허용",
                        !microphoneReady
                    ) { permission.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) }
                    SetupButton(
                        if (assistantReady) "기본 어시스턴트로 지정됨" else "기본 어시스턴트로 지정"
                    ) { chooseAssistant() }
                    Text(
                        "전화·문자에 필요한 추가 권한",
                        modifier = Modifier.semantics { heading() },
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "시간·배터리 질문과 호출 감지에는 연락처·전화 권한이 필요 없어요.",
                        fontSize = 14.sp
                    )
                    SetupButton(
                        if (contactsReady) "연락처 허용됨" else "연락처 허용",
                        !contactsReady
                    ) { permission.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }
                    SetupButton(
                        if (callPermissionReady) "전화 허용됨" else "전화 허용",
                        !callPermissionReady
                    ) { permission.launch(arrayOf(Manifest.permission.CALL_PHONE)) }
                    SetupButton(
                        if (phoneStateReady) "통화 상태 허용됨" else "통화 후 자동 복귀 준비 · 선택",
                        !phoneStateReady
                    ) { permission.launch(arrayOf(Manifest.permission.READ_PHONE_STATE)) }
                    Text(
                        "통화 중에는 마이크를 쉬게 하고 종료를 확인하면 호출 대기로 돌아가요. 통화 기록과 전화번호를 읽는 권한은 요청하지 않아요.",
                        fontSize = 14.sp
                    )
                    // The notification permission exists only from TIRAMISU on, so older devices,
                    // and devices where it is already granted, show no button.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        !PhoneActions.permitted(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                    ) {
                        SetupButton("중지 알림 허용") {
                            permission.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                        }
                    }
                    Text(
                        "음성 대화 준비: ${readiness.voiceStep.label}",
                        color = MaterialTheme.colorScheme.primary
                    )
                    // Rechecking is only a revision bump, after which every revision-keyed value,
                    // readiness included, is read again.
                    SetupButton("준비 상태 다시 확인") { revision += 1 }
                    // The test start is enabled only when readiness reports speech ready.
                    SetupButton("음성 대화 연결 시험", readiness.speechReady) { startVoice(interactive = true) }
                    Text(
                        "호출 모델이 준비되기 전에는 기기의 어시스턴트 실행 동작으로 시작할 수 있어요. 위 시험 버튼은 초기 점검용이에요.",
                        fontSize = 14.sp
                    )
                    // Toggles are disabled during an import; each change is stored and bumps
                    // revision, so readiness reflects it.
                    SettingToggle(
                        "온라인 음성 인식 허용",
                        settings.allowNetworkRecognition,
                        { allowed ->
                            settings.allowNetworkRecognition = allowed
                            revision += 1
                        },
                        !importing
                    )
                    Text(
                        "기기 내 인식을 우선 사용해요. 허용하면 해당 인식기가 없을 때 기기의 음성 인식 제공자에게 음성이 전송될 수 있어요.",
                        fontSize = 14.sp
                    )
                    SettingToggle(
                        "말할 준비가 되면 짧은 소리",
                        settings.soundFeedback,
                        { enabled ->
                            settings.soundFeedback = enabled
                            revision += 1
                        },
                        !importing
                    )
                    Text(
                        "안내가 끝나고 짧은 진동이 오면 말씀해 주세요. 소리를 꺼도 준비 진동은 유지돼요.",
                        fontSize = 14.sp
                    )
                    SetupButton("기기 음성 설정 열기") {
                        try { startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)) }
                        catch (e: RuntimeException) {
                            notice = "기기의 설정 앱에서 음성 인식을 찾아 주세요."
                        }
                    }
                }
                // Arguments are positional. They are availability, a ready flag that needs both
                // speech readiness and contacts, a busy flag, the unconfirmed-result flag, and
                // then the tap action.
                SmsPreparationCard(
                    smsAvailability,
                    readiness.speechReady && contactsReady,
                    realVoiceRunning || importing,
                    settings.smsResultUncertain,
                    {
                        when (smsAvailability.step) {
                            SmsPreparation.ASSISTANT -> chooseAssistant()
                            SmsPreparation.PERMISSION -> {
                                // SEND_SMS is requested only once this app holds the assistant
                                // role; otherwise a notice sends the user back to that step.
                                if (PremierAssistantService.active(this@MainActivity)) {
                                    permission.launch(arrayOf(Manifest.permission.SEND_SMS))
                                } else {
                                    notice = "먼저 왕눈이를 기본 어시스턴트로 지정해 주세요."
                                    revision += 1
                                }
                            }
                            SmsPreparation.SIM -> {
                                try { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
                                catch (e: RuntimeException) {
                                    notice = "기기 설정에서 기본 문자 SIM을 선택해 주세요."
                                }
                            }
                            SmsPreparation.READY -> startVoice(interactive = true)
                            // UNAVAILABLE only re-reads availability, and UNSUPPORTED ignores
                            // taps.
                            SmsPreparation.UNAVAILABLE -> revision += 1
                            SmsPreparation.UNSUPPORTED -> Unit
                        }
                    }
                )
                // Enabled only with contacts permission. The list's open flag comes from
                // familyContacts, which outlives collapsing this section.
                SetupCard("가족 이름을 편하게") {
                    SetupButton(
                        if (familyExpanded) "가족 이름 접기" else "가족 이름 정하기",
                        contactsReady
                    ) { familyExpanded = !familyExpanded }
                    if (familyExpanded) contactAliases(contactsReady, familyContacts, settings)
                }
                TextButton(
                    onClick = { wakeExpanded = !wakeExpanded },
                    enabled = !importing
                ) { Text(if (wakeExpanded) "호출 엔진 설정 접기" else "개발판 호출 엔진 설정") }
                // Wake engine setup, opened by its text button, by the wake card, or by the
                // recovery action.
                if (wakeExpanded) {
                    SetupCard("‘왕눈아’ 호출 준비") {
                        // This heading carries wakeFocus, the target scrolled to after each wake
                        // focus request.
                        Text(
                            "무료 오프라인 호출 · 시험 기능",
                            modifier = Modifier.bringIntoViewRequester(wakeFocus).semantics { heading() },
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Vosk 공개 한국어 모델을 휴대폰 안에서 사용해요. 키나 체험 기간이 없고, 부르기 전 소리는 서버로 보내지 않아요.",
                            lineHeight = 25.sp
                        )
                        Text(
                            "‘왕눈아’라고 짧게 부른 뒤 응답과 준비 신호를 기다려 주세요. 비슷한 말에 반응할 수 있어 실제 목소리와 주변 소리로 시험해야 해요.",
                            lineHeight = 25.sp
                        )
                        // The label shows import in progress, ready, or not prepared. The button
                        // is enabled only while the model is missing, and LocalSetupEnabled also
                        // disables it during an import.
                        SetupButton(
                            if (importing) "무료 호출 모델 준비 중"
                            else if (readiness.modelsPresent) "무료 호출 모델 준비됨"
                            else "무료 호출 모델 준비",
                            !readiness.modelsPresent
                        ) { prepareOfflineWake() }
                        Text(
                            if (readiness.wakeStartReady) "호출 시작 준비됨 · 실제 감지는 아직 시작하지 않았어요."
                            else "호출 시작 전 준비: ${readiness.wakeStep.label}",
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            "호출 감지는 연락처·전화 권한 없이 준비할 수 있어요. 전화와 문자를 요청할 때 별도로 확인해요.",
                            fontSize = 15.sp,
                            lineHeight = 24.sp
                        )
                        // Enabled only when readiness allows starting wake; it stores wakeEnabled,
                        // so later resumes can restart detection.
                        SetupButton("호출 감지 시작", readiness.wakeStartReady) {
                            settings.wakeEnabled = true
                            revision += 1
                            startVoice(interactive = false)
                        }
                        SetupButton("호출 감지 끄기") { stopVoice() }
                        // Changing the interrupt setting stops voice, and the new value applies
                        // from the next start.
                        SettingToggle(
                            "응답 중 음성 중단 · 시험 기능",
                            settings.interruptEnabled,
                            { enabled ->
                                settings.interruptEnabled = enabled
                                stopVoice()
                                notice = "시험 설정을 바꿨어요. 호출 감지를 다시 시작하면 적용돼요."
                            },
                            !importing
                        )
                        Text(
                            "왕눈이가 말하는 동안 ‘왕눈아’라고 부르면 현재 요청을 취소하는 시험 기능이에요. 기본값은 꺼짐이며 실제 호출 모델과 기기에서 오인식·소리 충돌을 확인한 뒤 사용해 주세요. ‘그만’ 단독 중단은 듣는 차례에서 사용할 수 있어요.",
                            fontSize = 14.sp
                        )
                        Text(
                            "잠금 중 일반 대화가 켜져 있으면 화면이 꺼져도 질문과 검색을 이어가요. 개인 연락처·전화·문자는 잠금을 푼 뒤 요청해 주세요. 기기별 절전 설정에 따라 작동이 달라질 수 있어요.",
                            fontSize = 14.sp
                        )
                        Text(
                            "호출 대기는 마이크와 메모리를 계속 사용하며 배터리를 소모해요. 앱이 종료되거나 휴대폰을 다시 켰다면 모델 준비와 호출 시작을 다시 해 주세요. 모델: Apache-2.0 · Vosk Korean 0.22.",
                            fontSize = 14.sp,
                            lineHeight = 23.sp
                        )
                    }
                }
            }
            // A polite live region: screen readers announce a changed notice after they finish
            // their current speech.
            if (notice.isNotEmpty()) Text(
                notice,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.primary
            )
            HorizontalDivider()
            Text(
                "설치판 0.4.10 · 준비 신호 뒤에 말씀해 주세요\n무료 호출은 시험 기능이며, Gemini·Tavily 대화·검색에는 무료 한도가 있어요. 카톡은 초안 전달까지 지원해요. 정부 AI·결제는 아직 연결되지 않았어요.",
                modifier = Modifier.padding(bottom = 20.dp),
                fontSize = 13.sp,
                color = Muted,
                lineHeight = 21.sp
            )
        }
    }

    /**
     * isShown is shared by all instances and set in onResume and onPause, so visible tells other
     * code whether this screen is in front.
     */
    companion object {
        /**
         * Instance bundle keys for the easy start request flag and the welcome flag.
         */
        private const val EASY_REQUEST_KEY = "easy-request"
        private const val WELCOME_OFFERED_KEY = "welcome-offered"
        private var isShown = false
        val visible get() = isShown
    }
}
