/*
 * Checks rule holders that live outside any conversation: call recovery timing, device readiness
 * steps, the easy-start permission flow, spoken local info, contact numbers, and microphone
 * ownership with session epochs. Classes that depend on time read `now` through a lambda.
 * Readiness cases come from the device helper, whose defaults describe a ready phone, so each case
 * flips only the flag it tests.
 */
package com.galnoza.premier.core

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private var now = 0L

    @Test
    fun callRecoveryPausesForACallAndResumesAfterASteadyIdle() {
        val recovery = CallRecovery { now }
        // Before expectCall, even an unreadable line asks for no action.
        assertEquals(RecoveryAction.NONE, recovery.observe(CallSignal.UNAVAILABLE))
        recovery.expectCall()
        // 14_999 ms after expectCall at zero is still inside the 15-second start window, so an
        // idle line only waits.
        now = 14_999
        assertEquals(RecoveryAction.WAIT, recovery.observe(CallSignal.IDLE))
        // The first busy reading pauses; repeated busy readings only wait.
        assertEquals(RecoveryAction.PAUSE, recovery.observe(CallSignal.BUSY))
        assertEquals(RecoveryAction.WAIT, recovery.observe(CallSignal.BUSY))
        now = 20_000
        // The idle streak starts at 20_000. At 21_199 it is 1_199 ms long and still waits. At
        // 21_200 it reaches 1_200 ms of steady idle and resumes.
        assertEquals(RecoveryAction.WAIT, recovery.observe(CallSignal.IDLE))
        now = 21_199
        assertEquals(RecoveryAction.WAIT, recovery.observe(CallSignal.IDLE))
        now = 21_200
        assertEquals(RecoveryAction.RESUME, recovery.observe(CallSignal.IDLE))
        assertFalse(recovery.blocked)
    }

    @Test
    fun callRecoveryStopsWhenTheExpectedCallNeverStartsOrTheLineIsUnreadable() {
        val recovery = CallRecovery { now }
        recovery.expectCall()
        now = 15_000
        // The call never turned busy within 15_000 ms, so recovery stops.
        assertEquals(RecoveryAction.STOP, recovery.observe(CallSignal.IDLE))
        recovery.observe(CallSignal.BUSY)
        // Once a call is under way, losing the line state stops recovery.
        assertEquals(RecoveryAction.STOP, recovery.observe(CallSignal.UNAVAILABLE))
    }

    /**
     * Passes its flags by position to DeviceReadiness, with one argument fixed to true. The
     * defaults leave no system or online recognizer.
     */
    private fun device(
        microphone: Boolean = true, contacts: Boolean = true, call: Boolean = true, assistant: Boolean = true,
        onDevice: Boolean = true, system: Boolean = false, online: Boolean = false,
        tts: TtsReadiness = TtsReadiness.READY, key: Boolean = true, models: Boolean = true,
        keyRequired: Boolean = true, assistantRequired: Boolean = true,
    ) = DeviceReadiness(microphone, contacts, call, assistant, onDevice, system, online, tts, key, models, true, keyRequired, assistantRequired)

    @Test
    fun readinessStepsFollowTheirOrder() {
        // A missing microphone is reported ahead of a TTS check still in progress.
        assertEquals(PreparationStep.MICROPHONE, device(microphone = false, tts = TtsReadiness.CHECKING).voiceStep)
        // Without an on-device recognizer, a TTS check in progress and an unavailable TTS each
        // come as their own step before recognition.
        assertEquals(PreparationStep.CHECKING, device(tts = TtsReadiness.CHECKING, onDevice = false).voiceStep)
        assertEquals(PreparationStep.VOICE_OUTPUT, device(tts = TtsReadiness.UNAVAILABLE, onDevice = false).voiceStep)
        // A system recognizer counts only when online recognition is allowed.
        assertEquals(PreparationStep.RECOGNITION, device(onDevice = false, system = true).voiceStep)
        // With online use allowed, the system recognizer suffices and the missing assistant comes
        // next.
        assertEquals(PreparationStep.ASSISTANT, device(onDevice = false, system = true, online = true, assistant = false).voiceStep)
        // Missing contacts and models don't hold back the voice path, which reaches TEST. nextStep
        // asks for contacts before call permission, and for the wake engine when the key is
        // missing.
        assertEquals(PreparationStep.TEST, device(contacts = false, models = false).voiceStep)
        assertEquals(PreparationStep.CONTACTS, device(contacts = false, assistant = false).nextStep)
        assertEquals(PreparationStep.CALL_PERMISSION, device(call = false, assistant = false).nextStep)
        assertEquals(PreparationStep.WAKE_ENGINE, device(key = false).nextStep)
    }

    @Test
    fun wakeStepAsksForTheAssistantAndKeyOnlyWhenRequired() {
        // When neither key nor assistant is required, their absence doesn't block the wake path,
        // but missing models still do.
        val unrequired = device(assistant = false, key = false, keyRequired = false, assistantRequired = false)
        assertEquals(PreparationStep.TEST, unrequired.wakeStep)
        assertTrue(unrequired.wakeStartReady && unrequired.wakeConfigured)
        assertEquals(PreparationStep.WAKE_ENGINE, unrequired.copy(modelsPresent = false).wakeStep)
        assertEquals(PreparationStep.ASSISTANT, device(assistant = false, key = false).wakeStep)
        assertEquals(PreparationStep.WAKE_ENGINE, device(key = false).wakeStep)
        // check reports the first failing argument in order. A false first argument gives DISABLED
        // whatever follows.
        assertEquals(WakeStatus.MICROPHONE_REQUIRED, WakeReadiness.check(true, false, false, false))
        assertEquals(WakeStatus.KEY_MISSING, WakeReadiness.check(true, true, false, false))
        assertEquals(WakeStatus.MODEL_MISSING, WakeReadiness.check(true, true, true, false))
        assertEquals(WakeStatus.DISABLED, WakeReadiness.check(false, false, true, true))
    }

    @Test
    fun easyStartMovesThroughPermissionPreparationAndLaunch() {
        // An unblocked microphone request waits for the permission result with the pending flag
        // set; a blocked one goes straight to SETTINGS.
        val asked = EasyStartFlow().request(microphone = false, blocked = false)
        assertEquals(EasyStartFlow(EasyStartPhase.PERMISSION, true), asked)
        assertEquals(EasyStartFlow(EasyStartPhase.SETTINGS), EasyStartFlow().request(false, blocked = true))
        assertEquals(EasyStartFlow(EasyStartPhase.DENIED), asked.permissionResult(false, blocked = false))
        // A result with no pending request, and a refresh while asking, change nothing.
        assertEquals(EasyStartFlow(), EasyStartFlow().permissionResult(true, false))
        assertEquals(asked, asked.refresh(device(microphone = false)))
        // After a grant, refresh picks the first unmet step in order: models, then TTS, then
        // recognition, else READY.
        val preparing = asked.permissionResult(true, false)
        assertEquals(EasyStartPhase.PREPARING, preparing.refresh(device(models = false)).phase)
        assertEquals(EasyStartPhase.TTS, preparing.refresh(device(tts = TtsReadiness.UNAVAILABLE)).phase)
        assertEquals(EasyStartPhase.RECOGNITION, preparing.refresh(device(onDevice = false)).phase)
        val ready = preparing.refresh(device(keyRequired = false, assistantRequired = false))
        assertEquals(EasyStartPhase.READY, ready.phase)
        // Launching also needs the phone unlocked.
        assertTrue(ready.canLaunch(device(keyRequired = false, assistantRequired = false), resumed = true, unlocked = true))
        assertFalse(ready.canLaunch(device(keyRequired = false, assistantRequired = false), resumed = true, unlocked = false))
        assertEquals(EasyStartFlow(EasyStartPhase.PAUSED), ready.pause())
        // Restoring with true gives PAUSED, the same state pause() yields.
        assertEquals(EasyStartFlow(EasyStartPhase.PAUSED), EasyStartFlow.restore(true))
    }

    /**
     * Fixed +9 offset at five past the given hour.
     */
    private fun at(hour: Int) = ZonedDateTime.of(2026, 12, 13, hour, 5, 0, 0, ZoneOffset.ofHours(9))

    @Test
    fun localInfoIsSpokenInTwelveHourTimeWithWeekdayAndBatteryState() {
        // Hour 0 is read as 12 in the morning half, and hour 13 as 1 in the afternoon half.
        assertEquals("휴대폰 시간은 오전 12시 5분이에요.", localInfoText(LocalInfoQuery.TIME, LocalInfoSnapshot(at(0))))
        assertEquals("휴대폰 시간은 오후 1시 5분이에요.", localInfoText(LocalInfoQuery.TIME, LocalInfoSnapshot(at(13))))
        assertEquals("휴대폰 날짜는 2026년 12월 13일 일요일이에요.", localInfoText(LocalInfoQuery.DATE, LocalInfoSnapshot(at(9))))
        fun battery(percent: Int?, charge: ChargeState) = localInfoText(LocalInfoQuery.BATTERY, LocalInfoSnapshot(battery = BatteryReading(percent, charge)))
        assertEquals("배터리는 100퍼센트이고, 충전이 완료됐어요.", battery(100, ChargeState.FULL))
        // 90 percent contradicts FULL, so the charge state is reported unknown. 101 percent is out
        // of range, so the level itself is unknown.
        assertEquals("배터리는 90퍼센트예요. 충전 상태는 확인하지 못했어요.", battery(90, ChargeState.FULL))
        assertEquals("배터리 잔량을 확인하지 못했어요. 잠시 뒤 다시 물어봐 주세요.", battery(101, ChargeState.CHARGING))
        // An empty snapshot holds no time, so the date can't be read.
        assertEquals("휴대폰 날짜를 확인하지 못했어요. 잠시 뒤 다시 물어봐 주세요.", localInfoText(LocalInfoQuery.DATE, LocalInfoSnapshot()))
    }

    @Test
    fun contactNumbersAreDialledBareAndCallableOnlyWhenPlausible() {
        val contact = Contact("1", "김영희", "+82 (10) 1234-5678")
        // Spaces, parentheses and dashes are dropped, and the leading plus is kept.
        assertEquals("+821012345678", contact.dialNumber)
        assertEquals("5678", contact.lastDigits)
        assertTrue(contact.isCallable)
        // Six digits, or a trailing #, make a number uncallable.
        assertFalse(contact.copy(number = "123456").isCallable)
        assertFalse(contact.copy(number = "010-1234-5678#").isCallable)
    }

    @Test
    fun microphoneHasOneHolderAndEpochsInvalidateOlderTickets() {
        val mic = MicrophoneArbiter()
        // NONE can never hold the microphone.
        assertFalse(mic.acquire(MicOwner.NONE))
        assertTrue(mic.acquire(MicOwner.WAKE))
        assertFalse(mic.acquire(MicOwner.SPEECH))
        // A release by a non-holder changes nothing; SPEECH gets the microphone only after WAKE
        // releases it.
        mic.release(MicOwner.SPEECH)
        assertFalse(mic.acquire(MicOwner.SPEECH))
        mic.release(MicOwner.WAKE)
        assertTrue(mic.acquire(MicOwner.SPEECH))
        val epoch = SessionEpoch()
        val first = epoch.next()
        assertTrue(epoch.isCurrent(first))
        // Each next() supersedes every earlier ticket.
        epoch.next()
        assertFalse(epoch.isCurrent(first))
    }
}
