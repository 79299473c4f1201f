package com.galnoza.premier

import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import com.galnoza.premier.core.EasyStartFlow
import com.galnoza.premier.core.EasyStartPhase
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import com.galnoza.premier.device.PreparationProbe
import com.galnoza.premier.voice.OfflineWakeModel
import com.galnoza.premier.voice.PremierStatus
import com.galnoza.premier.voice.PremierVoiceService
import java.util.concurrent.ExecutorService

class MainActivity : ComponentActivity() {
    companion object {
        var visible: Boolean = false
            private set
    }

    private lateinit var assistant: ActivityResultLauncher<Intent>
    private lateinit var worker: ExecutorService

    private fun continueEasyStart() {
        // Nothing advances while the microphone permission prompt is open. Readiness is re-read on
        // every other call.
        if (isDestroyed || !easyStart.requested || easyStart.phase == EasyStartPhase.PERMISSION) return
        val readiness = PreparationProbe.read(this, outputReadiness)
        easyStart = easyStart.refresh(readiness)
        // The flow state is refreshed first so it stays current even when the screen is not
        // resumed, not in front or still locked. Only importing or launching is held back.
        if (!foreground || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !PhoneActions.isUnlocked(this)
        ) return
        // The importing flag keeps a second model preparation from starting while one runs. This
        // path returns, so launching waits for the worker's callback.
        if (!readiness.modelsPresent && !importing) {
            importing = true
            worker.execute {
                // null when the wake model is ready, otherwise the message to show
                val error = runCatching { OfflineWakeModel.prepare(applicationContext) }
                    .fold(
                        { null },
                        {
                            // Exceptions and LinkageErrors become messages. Any other Throwable is
                            // rethrown on the worker thread.
                            when (it) {
                                is Exception ->
                                    "호출 모델을 준비하지 못했어요. 저장 공간을 확인하고 시작 버튼을 다시 눌러 주세요."
                                is LinkageError ->
                                    "이 기기에서는 호출 엔진을 불러오지 못했어요. 상세 설정에서 음성 대화를 시험해 주세요."
                                else -> throw it
                            }
                        }
                    )
                runOnUiThread {
                    // The activity can be destroyed before the worker finishes. In that case no
                    // state is touched.
                    if (isDestroyed) return@runOnUiThread
                    importing = false
                    if (error != null) {
                        easyStart = EasyStartFlow(EasyStartPhase.ERROR)
                        easyMessage = error
                    }
                    // The revision changes on both success and error.
                    revision++
                    if (error == null) continueEasyStart()
                }
            }
            return
        }
        if (easyStart.canLaunch(readiness, foreground, PhoneActions.isUnlocked(this))) {
            easyStart = easyStart.launched()
            preparation.close()
            // Wake detection is switched on before the service starts. startVoice checks the
            // screen, foreground and lock conditions again.
            LocalSettings(this).wakeEnabled = true
            startVoice(openSession = false)
            revision++
        }
    }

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

    private fun startVoice(openSession: Boolean = true, microphonePractice: Boolean = false) {
        if (!isDestroyed && foreground &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            PhoneActions.isUnlocked(this)
        ) {
            easyStart = easyStart.launched()
            // This records the status update number at the moment of handoff. stopVoice clears it.
            voiceHandoffUpdate = PremierStatus.updateNumber
            preparation.close()
            if (microphonePractice) PremierVoiceService.startPractice(this)
            else PremierVoiceService.start(this, openSession)
        }
    }

    private fun stopVoice() {
        easyStart = EasyStartFlow(EasyStartPhase.PAUSED)
        voiceHandoffUpdate = null
        preparation.close()
        PremierVoiceService.stop(this)
        revision++
    }

    /**
     * This shares the importing flag with easy start, so the two preparations never run at the
     * same time.
     */
    private fun prepareOfflineWake() {
        if (importing || isDestroyed) return
        importing = true
        notice = "무료 호출 모델을 준비하고 있어요. 처음에는 잠시 걸릴 수 있어요."
        worker.execute {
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
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                importing = false
                notice = result
                revision++
            }
        }
    }

    private fun chooseAssistant() {
        try {
            // From Android Q onward the assistant role is requested when it is available.
            // Otherwise the voice input settings open.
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

}
