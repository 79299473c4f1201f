/*
 * Exercises the voice assistant end to end under Robolectric. Each test grants permissions and
 * starts PremierVoiceService, PremierSessionService or PremierAssistantService. It then feeds
 * recognised phrases through say and checks the spoken replies, PremierStatus, LocalSettings flags
 * and side effects such as intents collected in phone.opened, shadow SMS parameters, notifications
 * and vibration. The session helper is the usual entry point. It leaves a running session whose
 * greeting has already been read, so each later say returns only the replies to that phrase. Tests
 * that need the app to act from the background first call phone.chooseAssistant.
 */
package com.galnoza.premier.voice

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import android.speech.SpeechRecognizer
import android.telephony.SmsManager
import com.galnoza.premier.PhoneTest
import com.galnoza.premier.assistant.PremierAssistantService
import com.galnoza.premier.assistant.PremierSessionService
import com.galnoza.premier.core.SmsOutcome
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.start.StandInPhone
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class VoiceSessionTest : PhoneTest() {
    /**
     * The exact first utterance of every new session, so any change to the app's greeting wording
     * must be copied here.
     */
    private val greeting = "네, 말씀하세요. 궁금한 것을 바로 물어보세요. 전화나 문자는 이름과 함께 전화해 줘, 문자 보내줘라고 말씀해 주세요. 시간과 배터리도 알려드려요."

    private fun session(vararg permissions: String) {
        // RECORD_AUDIO is always granted because the session listens. Callers add only what their
        // task needs, such as READ_CONTACTS with CALL_PHONE or SEND_SMS.
        grant(Manifest.permission.RECORD_AUDIO, *permissions)
        PremierVoiceService.start(app, true)
        settle()
        // Reading spoken here also drains the greeting, the same drain
        // kakaoIsNotOpenedFromTheBackgroundOrWhenMissing does by hand after a restart.
        assertEquals(listOf(greeting), spoken())
    }

    private fun mishear(): List<String> {
        // Makes the newest shadow recognizer report ERROR_NO_MATCH, as if speech was heard but
        // nothing matched, then returns what the app said in reply.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        settle()
        return spoken()
    }

    /**
     * Called before session so the session starts on a phone that is already locked.
     */
    private fun lock() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)

    @Test
    fun assistantGestureOpensASessionThatListensAfterTheGreeting() {
        grant(Manifest.permission.RECORD_AUDIO)
        // onNewSession is given no arguments. The shadow create must run before onShow, or the
        // session has no window state to show.
        val session = Robolectric.buildService(PremierSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()
        session.onShow(null, 0)
        settle()
        // The session finishes itself at once, yet the greeting is spoken and the status shows
        // listening, so the listening continues outside the session.
        assertTrue(shadowOf(session).isFinishing)
        assertEquals(listOf(greeting), spoken())
        assertEquals("말씀을 듣고 있어요", PremierStatus.current.title)
        // A 45 ms vibration accompanies the start of listening.
        assertEquals(45L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun timeDateAndBatteryAreReadFromThePhone() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            // Battery is 15 % and charging, which the reply below reads back as "15퍼센트이고, 충전
            // 중이에요".
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        }
        session()
        // The hour and minute may be one or two digits and carry 오전 or 오후, so the check holds at
        // any real clock time.
        assertTrue(say("지금 몇 시야").single().matches(Regex("휴대폰 시간은 (오전|오후) \\d{1,2}시 \\d{1,2}분이에요.")))
        val today = LocalDate.now()
        // Only the prefix up to the day is pinned, taken from the JVM's own date, so whatever the
        // app appends after the day is not checked.
        assertTrue(say("오늘 며칠이야").single().startsWith("휴대폰 날짜는 ${today.year}년 ${today.monthValue}월 ${today.dayOfMonth}일"))
        assertEquals(listOf("배터리는 15퍼센트이고, 충전 중이에요."), say("배터리 얼마나 남았어"))
    }

    @Test
    fun callsTheContactByFamilyAliasAfterConfirmation() {
        // The alias is saved against contact id "2". The assertions below show that id resolves to
        // 김철수 at 01023456789, reported by its last four digits, 6789.
        LocalSettings(app).saveAlias("2", "큰딸")
        session(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        assertEquals(
            listOf("연락처에서 상대를 확인할게요.", "김철수님, 번호 끝자리 6789로 전화할까요? 네, 또는 취소해라고 말씀해 주세요."),
            say("큰딸에게 전화해 줘"),
        )
        // Nothing is dialled until the 네 confirmation, and then exactly one ACTION_CALL intent is
        // opened.
        assertEquals(listOf("전화 앱에 발신 요청을 보낼게요."), say("네"))
        val call = phone.opened.single()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:01023456789", call.data.toString())
        assertEquals("전화 앱에 발신 요청을 전달했어요.", PremierStatus.current.title)
    }

    @Test
    fun dictatedMessageIsEditedSentAndItsReportSpoken() {
        phone.chooseAssistant()
        session(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)
        say("김철수에게 문자 보내줘")
        say("일곱 시에 봐")
        // The edit replaces 일곱 시 with 여덟 시. The read-back puts a space before the final period, so
        // the check includes it.
        assertTrue(say("내용에서 일곱 시를 여덟 시로 바꿔줘").single().contains("문자 내용은, 여덟 시에 봐 ."))
        assertEquals(
            listOf("확인한 문자를 전송할게요. 전송 요청 후에는 취소할 수 없어요.", SmsOutcome.SENT.guidance),
            say("보내줘"),
        )
        @Suppress("DEPRECATION")
        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(StandInPhone.SIM)).lastSentTextMessageParams
        assertEquals("01023456789", sent.destinationAddress)
        assertEquals("여덟 시에 봐", sent.text)
        // Once a report arrives, the uncertain-result flag is cleared again.
        assertFalse(LocalSettings(app).smsResultUncertain)
    }

    /** Sends a message whose report the SIM never gives. */
    private fun sendUnreported() {
        phone.chooseAssistant()
        // With no report, the send can never be confirmed, so the helper's last check finds the
        // uncertain flag still set.
        phone.smsReport = null
        session(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)
        say("김철수에게 문자 보내줘")
        say("늦어요")
        say("보내줘")
        assertTrue(LocalSettings(app).smsResultUncertain)
    }

    @Test
    fun unreportedMessageStaysUncertainAndStoppingWarnsOfIt() {
        sendUnreported()
        // The notification's stop action, while the send is unconfirmed.
        val stop = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().actions
            .single { it.title == "왕눈이 중지" }
        stop.actionIntent.send()
        settle()
        assertFalse(PremierVoiceService.isRunning())
        assertEquals("이미 요청한 문자는 전송될 수 있어요. 문자 앱에서 결과를 확인해 주세요.", PremierStatus.current.detail)
        // Stopping neither clears the flag nor hides the risk: the detail warns that the requested
        // message may still go out.
        assertTrue(LocalSettings(app).smsResultUncertain)
    }

    @Test
    fun messageWithoutReportIsSpokenAsUnknown() {
        sendUnreported()
        // 45 seconds of main-looper time is enough for the app to stop waiting and speak UNKNOWN.
        // The flag stays set because no outcome was ever confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        settle()
        assertEquals(listOf(SmsOutcome.UNKNOWN.guidance), spoken())
        assertTrue(LocalSettings(app).smsResultUncertain)
    }

    @Test
    fun kakaoDraftIsHandedToKakaoTalkShare() {
        phone.chooseAssistant()
        session()
        say("카톡 작성해 줘")
        // The draft is read back in the same "내용은, … ." form as an SMS draft.
        assertTrue(say("내일 보자").single().startsWith("카톡 내용은, 내일 보자 ."))
        say("카톡으로 넘겨 줘")
        val share = phone.opened.single()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(StandInPhone.KAKAO, share.`package`)
        assertEquals("내일 보자", share.getStringExtra(Intent.EXTRA_TEXT))
        // The app only opens KakaoTalk's share screen with the text and package filled in, and its
        // status says no message was sent automatically.
        assertEquals("카카오톡 화면 열기를 요청했어요. 자동으로 메시지를 보내지는 않았어요.", PremierStatus.current.title)
    }

    @Test
    fun kakaoIsNotOpenedFromTheBackgroundOrWhenMissing() {
        session()
        // Without chooseAssistant, the app declines to open KakaoTalk from the background and
        // tells the user how to allow it.
        assertEquals(
            listOf("카카오톡 화면 열기를 요청할게요.", "왕눈이 앱을 열고 다시 요청하거나, 기본 어시스턴트를 왕눈이로 지정해 주세요. 카카오톡을 아직 열지 않았어요."),
            say("카톡 열어 줘"),
        )
        // Removing the KakaoTalk package and then becoming the assistant isolates the
        // not-installed case. The final empty phone.opened covers both attempts.
        shadowOf(app.packageManager).deletePackage(StandInPhone.KAKAO)
        phone.chooseAssistant()
        PremierVoiceService.start(app, true)
        settle()
        // Drains the new session's greeting so say below returns only its own replies.
        spoken()
        assertEquals("카카오톡을 찾지 못했어요. 카카오톡 설치와 사용 설정을 확인해 주세요.", say("카톡 열어 줘").last())
        assertTrue(phone.opened.isEmpty())
    }

    @Test
    fun practiceRehearsesACallWithoutDialling() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS)
        // Practice mode opens with its own introduction instead of the normal greeting.
        PremierVoiceService.startPractice(app)
        settle()
        assertTrue(spoken().single().startsWith("지금은 사용 연습이에요."))
        // The rehearsal uses a practice contact, 연습친구, ending in 0000, not a real contact. The
        // confirmation ends practice with no intent opened, and the service stops.
        assertEquals(listOf("연습친구님, 번호 끝자리 0000로 전화할까요? 네, 또는 취소해라고 말씀해 주세요."), say("전화 연습"))
        assertTrue(say("네").single().startsWith("전화 연습을 마쳤어요. 실제 전화는 걸지 않았어요."))
        assertTrue(phone.opened.isEmpty())
        assertFalse(PremierVoiceService.isRunning())
    }

    @Test
    fun helpRepeatAndTheThirdMissEndTheSession() {
        session()
        val help = say("도움말").single()
        assertTrue(help.startsWith("연락처에 있는 분께 전화하거나"))
        // Asking for a repeat returns the previous answer word for word.
        assertEquals(listOf(help), say("다시 말해 줘"))
        assertTrue(mishear().single().startsWith("잘 듣지 못했어요."))
        assertTrue(mishear().single().startsWith("잘 듣지 못했어요."))
        // Two misses give a retry prompt. The third in a row ends the conversation and stops the
        // service.
        assertEquals(listOf("계속 잘 듣지 못해 이번 대화를 마칠게요. 조용한 곳에서 새 대화를 시작해 주세요."), mishear())
        assertFalse(PremierVoiceService.isRunning())
    }

    @Test
    fun wakeIsTurnedOffByVoice() {
        LocalSettings(app).wakeEnabled = true
        session()
        assertEquals(listOf("호출을 껐어요. 다시 사용하려면 홈에서 호출 준비를 확인해 주세요."), say("호출 꺼 줘"))
        // The voice command also persists wakeEnabled as false, not just for this session.
        assertFalse(LocalSettings(app).wakeEnabled)
    }

    @Test
    fun lockedPhoneRefusesPersonalTasksButAnswersGeneralQuestions() {
        lock()
        session(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        // While locked, general questions are still answered.
        assertTrue(say("지금 몇 시야").single().startsWith("휴대폰 시간은"))
        // Calls are refused while locked even though READ_CONTACTS and CALL_PHONE were granted.
        assertEquals(listOf("전화와 문자, 연락처는 잠금을 푼 뒤 이용해 주세요. 일반 질문은 다시 불러서 물어볼 수 있어요."), say("김철수에게 전화해 줘"))
        assertTrue(phone.opened.isEmpty())
    }

    @Test
    fun screenOffEndsPersonalWork() {
        // With conversation on the lock screen turned off, a screen-off broadcast ends the current
        // personal task.
        LocalSettings(app).lockScreenConversation = false
        session()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        assertEquals("화면이 꺼져서 개인 작업을 중단했어요. 일반 질문은 다시 불러 주세요.", PremierStatus.current.title)
    }

    @Test
    fun assistantServiceRestoresEnabledWakeAndShutdownStopsVoice() {
        grant(Manifest.permission.RECORD_AUDIO)
        LocalSettings(app).wakeEnabled = true
        val assistant = Robolectric.buildService(PremierAssistantService::class.java).create()
        // onReady restores wake because wakeEnabled was saved as true.
        assistant.get().onReady()
        settle()
        // The wake model archive isn't shipped, so restoring wake ends in the app's own message.
        assertEquals("호출 모델을 준비하지 못했어요", PremierStatus.current.title)
        PremierVoiceService.start(app, true)
        settle()
        // onShutdown stops the running voice service, clears the saved wakeEnabled setting, and
        // sets its own status title.
        assistant.get().onShutdown()
        settle()
        assertFalse(PremierVoiceService.isRunning())
        assertFalse(LocalSettings(app).wakeEnabled)
        assertEquals("왕눈이를 잠시 쉬게 했어요", PremierStatus.current.title)
    }

    @Test
    fun dumpPrintsStatusAndWakeDiagnostics() {
        session()
        // A second, separate service instance is built only to call dump. The status it prints
        // comes from the session that session() left running.
        val service = Robolectric.buildService(PremierVoiceService::class.java).create().get()
        val out = StringWriter()
        // dump is not public, so it is reached by reflection with an empty argument array.
        PremierVoiceService::class.java.getDeclaredMethod("dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java)
            .apply { isAccessible = true }
            .invoke(service, FileDescriptor(), PrintWriter(out, true), emptyArray<String>())
        // The expected first line pins the state session() leaves behind, followed directly by the
        // wake diagnostics block.
        assertTrue(out.toString().startsWith("wake=PAUSED active=true ai=false aiListening=false\nWake diagnostics"))
        // This instance was created outside start, so it is destroyed by hand.
        service.onDestroy()
    }
}
