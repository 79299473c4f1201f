package com.galnoza.premier

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnoza.premier.assistant.PremierAssistantService
import com.galnoza.premier.core.EasyStartPhase
import com.galnoza.premier.core.PreparationStep
import com.galnoza.premier.device.AiConnectionSettings
import com.galnoza.premier.device.AiProvider
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import com.galnoza.premier.device.PreparationProbe
import com.galnoza.premier.device.SmsAccess
import com.galnoza.premier.device.SmsPreparation
import com.galnoza.premier.ui.AiConnectionCard
import com.galnoza.premier.ui.AiAnswerCard
import com.galnoza.premier.ui.AiPreparationCard
import com.galnoza.premier.ui.EasyStartCard
import com.galnoza.premier.ui.LocalInfoCard
import com.galnoza.premier.ui.LockScreenCard
import com.galnoza.premier.ui.PracticeCard
import com.galnoza.premier.ui.PremierHero
import com.galnoza.premier.ui.PreparationCard
import com.galnoza.premier.ui.SettingToggle
import com.galnoza.premier.ui.SmsPreparationCard
import com.galnoza.premier.ui.VoiceStatusCard
import com.galnoza.premier.ui.WakeHomeCard
import com.galnoza.premier.voice.OfflineWakeModel
import com.galnoza.premier.voice.PremierStatus
import com.galnoza.premier.voice.PremierVoiceService

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Any code can read this flag, but only MainActivity can write it.
         */
        var visible = false
            private set
    }

    /**
     * This limits the spoken welcome to one offer per activity instance.
     */
    private var welcomeOffered = false
    /**
     * The launcher is registered while the activity is constructed, because the Activity Result
     * API requires registration before the activity starts. The callback ignores which permissions
     * were granted and only bumps revision, so every check keyed on it re-reads the real state.
     */
    private val permission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { revision += 1 }

    @Composable
    private fun PremierScreen() {
        // Both objects are created once and kept across recompositions. What they return below is
        // re-read per revision or on each recomposition.
        val settings = remember { LocalSettings(this) }
        val ai = remember { AiConnectionSettings(this) }
        // Every check remembered below is keyed on revision, so it recomputes only when revision
        // is bumped, for example after a permission result, a changed setting or the recheck
        // button.
        val currentRevision = revision
        val aiConfigured = remember(currentRevision) { ai.configured }
        val aiProvider = remember(currentRevision) {
            // This falls back to GEMINI_TAVILY both when nothing is configured and when a
            // configured connection has no provider.
            if (aiConfigured) ai.provider ?: AiProvider.GEMINI_TAVILY else AiProvider.GEMINI_TAVILY
        }
        val microphoneReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.RECORD_AUDIO) }
        val contactsReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.READ_CONTACTS) }
        val callPermissionReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.CALL_PHONE) }
        val phoneStateReady = remember(currentRevision) { PhoneActions.permitted(this, Manifest.permission.READ_PHONE_STATE) }
        val assistantReady = remember(currentRevision) { PremierAssistantService.active(this) }
        val ttsReadiness = outputReadiness
        val offlineWakeReady = OfflineWakeModel.isPrepared()
        // offlineWakeReady is not passed to the probe, but as a key it makes readiness re-read
        // once the wake model becomes prepared.
        val readiness = remember(currentRevision, ttsReadiness, offlineWakeReady) { PreparationProbe.read(this, outputReadiness) }
        val smsAvailability = remember(currentRevision) { SmsAccess.read(this) }
        val status = PremierStatus.current
        val realVoiceRunning = status.active || status.waitingForCall || status.wake.ownsWakeSession
        val voiceUpdate = PremierStatus.updateNumber
        // A handoff holds only while PremierStatus.updateNumber still equals the number stored in
        // voiceHandoffUpdate. The effect below clears the mark as soon as the number moves on, so
        // the next status update ends the handoff.
        val voiceHandoff = voiceHandoffUpdate != null && voiceHandoffUpdate == voiceUpdate
        LaunchedEffect(voiceUpdate) {
            if (voiceHandoffUpdate != null && voiceHandoffUpdate != voiceUpdate) voiceHandoffUpdate = null
        }
        // Preparation runs only while the screen is in front and the microphone is otherwise free:
        // no voice or wake session, no import and no handoff. Any other state closes it, and it is
        // re-checked on every key change.
        LaunchedEffect(foreground, realVoiceRunning, currentRevision, importing, voiceHandoff) {
            if (foreground && !realVoiceRunning && !importing && !voiceHandoff) {
                val touchGuidance = getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
                // The spoken welcome needs all of these: it has not been offered yet, easy start
                // has not been chosen, touch exploration is off so it does not speak over the
                // screen reader, and the phone is unlocked.
                val guidance = if (!welcomeOffered && !settings.easyStartChosen && !touchGuidance && PhoneActions.isUnlocked(this@MainActivity)) {
                    "왕눈이예요. 화면의 전송 안내를 확인하고 동의하고 왕눈이 시작, 또는 휴대폰 기능만 시작을 눌러 주세요. 마이크를 허용하면 자동으로 준비해요."
                } else null
                // This is set even when guidance is null, so a welcome skipped on the first pass
                // is never offered later by this activity instance.
                welcomeOffered = true
                // The callback writes outputReadiness, which feeds the readiness key above, so the
                // probe re-reads once speech output readiness changes.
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
            // Voice start is retried whenever one of these keys changes while the screen is in
            // front and no session or import runs. Unlike preparation above, voiceHandoff is not
            // checked here.
            if (foreground && !realVoiceRunning && !importing) startVoice()
        }

        var setupExpanded by remember { mutableStateOf(false) }
        var wakeExpanded by remember { mutableStateOf(false) }
        var familyExpanded by remember { mutableStateOf(false) }
        var wakeFocusRequest by remember { mutableIntStateOf(0) }
        val wakeFocus = remember { BringIntoViewRequester() }
        val aiFocus = remember { BringIntoViewRequester() }
        var aiFocusRequest by remember { mutableIntStateOf(0) }
        // Scroll the AI connection card into view after a request from the AI preparation card.
        LaunchedEffect(setupExpanded, realVoiceRunning, aiFocusRequest) {
            // The counter starts at 0, so nothing scrolls on first composition. Each request
            // increments it, which re-runs the effect even when setup is already expanded. The
            // conditions match those under which aiFocus is attached below.
            if (setupExpanded && !realVoiceRunning && aiFocusRequest > 0) aiFocus.bringIntoView()
        }
        // Scroll the wake engine setup into view after a request from the voice status card.
        LaunchedEffect(setupExpanded, wakeExpanded, realVoiceRunning, wakeFocusRequest) {
            // wakeFocus is attached only inside the wake card, which exists only while setup and
            // wake are both expanded and no voice session runs.
            if (setupExpanded && wakeExpanded && !realVoiceRunning && wakeFocusRequest > 0) wakeFocus.bringIntoView()
        }
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier.fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(scroll)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PremierHero()
            // The card is busy during an import and in the CHECKING and PERMISSION phases. A
            // connection saved with the exact endpoint compared below counts as configured but not
            // as connected. Pause all clears text consent and online recognition before stopping
            // voice. startActivity throws ActivityNotFoundException, a RuntimeException, when no
            // screen handles a settings action, so each opener falls back to a message.
            EasyStartCard(
                phase = easyStart.phase,
                status = easyStatus(),
                busy = importing || easyStart.phase == EasyStartPhase.CHECKING ||
                    easyStart.phase == EasyStartPhase.PERMISSION,
                ready = realVoiceRunning,
                aiEnabled = settings.easyStartChosen || aiConfigured,
                aiConnected = aiConfigured && ai.endpoint != "https://ai-install.example",
                textSending = settings.aiTextConsent,
                onStartAi = { beginEasyStart("ai") },
                onStartLocal = { beginEasyStart("local") },
                onResume = { beginEasyStart("resume") },
                onOpenAppDetails = { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) },
                onOpenVoiceInput = {
                    try { startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)) }
                    catch (e: RuntimeException) { setEasyMessage("기기 설정에서 음성 인식을 찾아 주세요.") }
                },
                onOpenOutput = {
                    try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    catch (e: RuntimeException) { setEasyMessage("기기 설정에서 한국어 읽어주기를 찾아 주세요.") }
                },
                onPauseAll = {
                    settings.aiTextConsent = false
                    settings.allowNetworkRecognition = false
                    stopVoice()
                }
            )
            // Start does not begin listening here. It expands setup and the wake section and
            // requests a scroll to the wake engine setup.
            VoiceStatusCard(
                status = status,
                onStart = {
                    setupExpanded = true
                    wakeExpanded = true
                    wakeFocusRequest += 1
                },
                onStop = { stopVoice() }
            )
            if (setupExpanded || realVoiceRunning) {
                // This card shows while setup is expanded or while any voice session runs, even
                // with setup collapsed.
                WakeHomeCard(
                    readiness = readiness,
                    status = status,
                    importing = importing,
                    onOpenSetup = {
                        setupExpanded = true
                        wakeExpanded = true
                        wakeFocusRequest += 1
                    },
                    onToggleLocalCommands = {
                        settings.wakeEnabled = true
                        revision += 1
                        startVoice(interactive = false)
                    },
                    onStop = { stopVoice() }
                )
            }
            status.aiReading?.let {
                AiAnswerCard(
                    reading = it,
                    listening = status.aiListening,
                    onAction = PremierVoiceService::aiAction
                )
            }
            // This value is not remembered or keyed on revision; it is read again on every
            // recomposition.
            val batteryOptimizationIgnored = getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(packageName)
            LockScreenCard(
                enabled = settings.lockScreenConversation,
                batteryOptimizationIgnored = batteryOptimizationIgnored,
                onEnabledChange = { enabled ->
                    settings.lockScreenConversation = enabled
                    revision += 1
                    PremierVoiceService.lockPolicyChanged()
                },
                onOpenBatteryOptimizations = {
                    try {
                        // If no screen handles this request, the user gets written directions
                        // instead.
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
                PreparationCard(
                    readiness = readiness,
                    ready = realVoiceRunning,
                    importing = importing,
                    onAction = {
                        when (readiness.voiceStep) {
                            // Only the permission for the current step is requested. The launcher
                            // result bumps revision, which re-reads readiness and so moves
                            // voiceStep on.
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
                            // This expands the wake section without incrementing wakeFocusRequest,
                            // so unlike the status card's start it does not scroll.
                            PreparationStep.WAKE_ENGINE -> {
                                setupExpanded = true
                                wakeExpanded = true
                            }
                            PreparationStep.RECOGNITION -> {
                                setupExpanded = true
                                notice = "초기 설정에서 음성 인식과 온라인 허용 여부를 확인해 주세요."
                            }
                            PreparationStep.TEST -> startVoice(interactive = true)
                            // There is nothing to do while the probe is still checking.
                            PreparationStep.CHECKING -> Unit
                        }
                    }
                )
            }
            LocalInfoCard()
            PracticeCard(
                speechReady = readiness.speechReady,
                busy = realVoiceRunning || importing,
                onTry = { startVoice(manualVoice = true) }
            )
            // The microphone counts as ready here only when speech recognition is also available.
            if (setupExpanded) AiPreparationCard(
                microphoneReady = microphoneReady && readiness.recognitionAvailable,
                outputReady = readiness.tts,
                busy = realVoiceRunning || importing,
                connected = aiConfigured,
                textSending = settings.aiTextConsent,
                provider = aiProvider,
                onSetup = { setupExpanded = true; aiFocusRequest += 1 },
                onTry = { startVoice(interactive = true) }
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
                color = Color(0xFFD7DEEA),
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
            // This warning is hidden while a voice session runs.
            if (settings.smsResultUncertain && !realVoiceRunning) {
                Text(
                    "이전 문자의 발송 결과 확인이 필요해요. 같은 내용을 다시 요청하기 전에 문자 앱에서 확인해 주세요.",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 16.sp
                )
            }
            // The toggle is disabled while voice runs or a model imports. The detailed setup below
            // also stays hidden during a voice session, whatever setupExpanded holds.
            OutlinedButton(
                onClick = { setupExpanded = !setupExpanded },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = !realVoiceRunning && !importing
            ) { Text(if (setupExpanded) "상세 설정 접기" else "상세 설정과 가족 이름") }
            if (setupExpanded && !realVoiceRunning) {
                Box(Modifier.bringIntoViewRequester(aiFocus)) {
                AiConnectionCard(
                    endpoint = ai.endpoint,
                    configured = aiConfigured,
                    textSending = settings.aiTextConsent,
                    editable = !importing,
                    provider = aiProvider,
                    onSave = { endpoint, token, provider ->
                        stopVoice()
                        try {
                            // Voice stops before the connection changes. An
                            // IllegalArgumentException from save is reported as a format problem,
                            // and any other failure gets a retry message. The Boolean tells the
                            // card whether saving worked, and revision is bumped only on success.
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
                    onRemove = {
                        stopVoice()
                        try {
                            // Revision is bumped after the try whether or not clearing succeeded,
                            // so the configured state is re-read either way.
                            ai.clear()
                            notice = "답변 연결과 전송 동의를 지웠어요."
                        } catch (e: Exception) {
                            notice = "연결을 지우지 못했어요. 다시 시도해 주세요."
                        }
                        revision += 1
                    },
                    onTextSendingChange = { accepted ->
                        if (!accepted) {
                            // Withdrawing consent also turns off online recognition and stops
                            // voice before the consent flag is cleared. Granting consent leaves
                            // online recognition as it was.
                            settings.allowNetworkRecognition = false
                            stopVoice()
                        }
                        settings.aiTextConsent = accepted
                        revision += 1
                    }
                )
                }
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
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // versions never show this button. This check is not remembered and runs on
                    // every recomposition.
                    if (Build.VERSION.SDK_INT >= 33 &&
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
                    // This only bumps revision, which re-runs every check keyed on it.
                    SetupButton("준비 상태 다시 확인") { revision += 1 }
                    SetupButton("음성 대화 연결 시험", readiness.speechReady) { startVoice(interactive = true) }
                    Text(
                        "호출 모델이 준비되기 전에는 기기의 어시스턴트 실행 동작으로 시작할 수 있어요. 위 시험 버튼은 초기 점검용이에요.",
                        fontSize = 14.sp
                    )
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
                SmsPreparationCard(
                    smsAvailability,
                    readiness.speechReady && contactsReady,
                    realVoiceRunning || importing,
                    settings.smsResultUncertain,
                    {
                        when (smsAvailability.step) {
                            SmsPreparation.ASSISTANT -> chooseAssistant()
                            SmsPreparation.PERMISSION -> {
                                // SEND_SMS is requested only while the app is the active
                                // assistant. Otherwise revision is bumped so smsAvailability is
                                // read again.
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
                            // This reads SMS availability again.
                            SmsPreparation.UNAVAILABLE -> revision += 1
                            SmsPreparation.UNSUPPORTED -> Unit
                        }
                    }
                )
                SetupCard("가족 이름을 편하게") {
                    SetupButton(
                        if (familyExpanded) "가족 이름 접기" else "가족 이름 정하기",
                        !contactsReady
                    ) { familyExpanded = !familyExpanded }
                }
                TextButton(
                    onClick = { wakeExpanded = !wakeExpanded },
                    enabled = !importing
                ) { Text(if (wakeExpanded) "호출 엔진 설정 접기" else "개발판 호출 엔진 설정") }
                if (wakeExpanded) {
                    SetupCard("‘왕눈아’ 호출 준비") {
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
                        SetupButton("호출 감지 시작", readiness.wakeStartReady) {
                            // This follows the same order as the home card's local commands
                            // toggle: persist wakeEnabled, bump revision so the checks re-read,
                            // then start without interaction.
                            settings.wakeEnabled = true
                            revision += 1
                            startVoice(interactive = false)
                        }
                        SetupButton("호출 감지 끄기") { stopVoice() }
                        SettingToggle(
                            "응답 중 음성 중단 · 시험 기능",
                            settings.interruptEnabled,
                            { enabled ->
                                settings.interruptEnabled = enabled
                                // The running session is stopped and the notice asks for a
                                // restart. Unlike the other toggles, revision is not bumped.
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
            // A polite live region lets screen readers announce a new notice without cutting off
            // speech in progress.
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
                color = Color(0xFFD7DEEA),
                lineHeight = 21.sp
            )
        }
    }
}
