/*
 * Drives MainActivity's home screen through taps, typed fields and answered permission requests on
 * the StandInPhone, then checks what is shown, spoken, opened and stored. Each test starts from
 * the fresh phone and status PhoneTest sets up, launches the activity and settles after every tap
 * or answer, so assertions see the app at rest. Stored results are read back through
 * AiConnectionSettings, LocalSettings and PremierStatus.
 */
package com.galnoza.premier

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.device.AiConnectionSettings
import com.galnoza.premier.device.AiProvider
import com.galnoza.premier.device.EasyStartConnection
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.voice.PremierStatus
import com.galnoza.premier.voice.PremierVoiceService
import com.galnoza.premier.voice.VoiceDisplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class HomeScreenTest : PhoneTest() {
    /**
     * Finds the first editable field whose label or text matches and replaces its whole contents.
     */
    private fun type(label: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performScrollTo().performTextReplacement(text)

    private fun shows(text: String) = compose.onNodeWithText(text).performScrollTo().assertIsDisplayed()

    private fun answer(allow: Boolean) {
        // Fails when no permission or role request is pending.
        assertTrue(onScreen { phone.answer(it, allow) })
        settle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensOnTheHeroAndOffersTheWelcomeOnce() {
        launch()
        compose.onNodeWithText("말로하는 왕눈이").assertIsDisplayed()
        // The hero draws the pinned galnoza image, a solid gold shape 100dp wide.
        val gold = onScreen { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Counts exact colour matches only, so blended edge pixels add nothing toward the 5000
            // threshold.
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                .count { it == 0xFFE8C887.toInt() }
        }
        assertTrue("gold pixels: $gold", gold > 5000)
        assertTrue(spoken().single().startsWith("왕눈이예요."))
        // Recreating the activity must not repeat the welcome: after settling, nothing new is
        // spoken.
        onScreen { it.recreate() }
        settle()
        assertEquals(emptyList<String>(), spoken())
    }

    @Test
    fun easyStartAsksForTheMicrophoneThenReportsTheMissingWakeModel() {
        launch()
        tap("텍스트와 음성으로 시작")
        assertTrue(LocalSettings(app).easyStartChosen)
        // The first denial shows the retry message. The second, through StandInPhone's rationale
        // tracking, is treated as blocked and points to app settings.
        answer(allow = false)
        shows("마이크가 허용되지 않았어요. 시작 버튼을 다시 누르면 재시도할 수 있어요.")
        tap("마이크 허용하고 바로 시작")
        answer(allow = false)
        shows("마이크가 차단됐어요. 앱 설정에서 허용한 뒤 돌아와 시작을 눌러 주세요.")
        tap("앱 알림 설정 열기")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.opened.last().action)
        // With the microphone granted, the start reaches the wake model step, which fails here
        // with the storage message.
        grant(Manifest.permission.RECORD_AUDIO)
        tap("마이크 허용하고 바로 시작")
        shows("호출 모델을 준비하지 못했어요. 저장 공간을 확인하고 시작 버튼을 다시 눌러 주세요.")
    }

    @Test
    fun easyStartWithAiSavesTheHostedRelayAndConsentCanBeWithdrawn() {
        launch()
        tap("동의하고 AI 답변을 켜기")
        val connection = AiConnectionSettings(app)
        assertEquals(EasyStartConnection.HOSTED_ENDPOINT, connection.endpoint)
        assertEquals(AiProvider.GEMINI_TAVILY, connection.provider)
        // Checks only the token's length, never its value.
        assertEquals(43, connection.token().length)
        assertTrue(LocalSettings(app).aiTextConsent && LocalSettings(app).allowNetworkRecognition)
        // Declines the request the AI start left pending before the next step.
        answer(allow = false)
        // The hosted relay isn't a custom connection to warn about.
        tap("또는, 텍스트와 음성만 켜서 시작")
        shows("PC 연결이나 API 키 없이 사용할 수 있어요. 인터넷 연결과 무료 사용 한도가 적용돼요.")
        tap("질문 전송 동의 끊기")
        // Withdrawing consent turns off both the text consent and network recognition, and rests
        // the voice.
        assertFalse(LocalSettings(app).aiTextConsent || LocalSettings(app).allowNetworkRecognition)
        assertEquals("왕눈이를 잠시 쉬게 했어요", PremierStatus.current.title)
    }

    @Test
    fun voiceStatusCardShowsTheSessionAndPausesIt() {
        grant(Manifest.permission.RECORD_AUDIO)
        launch()
        // The service is started directly; settle lets StandInPhone run it so the status card
        // appears.
        PremierVoiceService.start(app, true)
        settle()
        shows("말씀을 듣고 있어요")
        tap("음성 잠시 쉬기")
        assertFalse(PremierVoiceService.isRunning())
        shows("왕눈이를 잠시 쉬게 했어요")
        // Sets a failed wake status directly to bring up the recheck button.
        PremierStatus.current = VoiceDisplay("음성 호출을 멈췄어요", "다시 확인해 주세요.", wake = WakeStatus.FAILED)
        tap("설정 다시 확인")
        shows("무료 호출 모델 준비")
    }

    @Test
    fun wakeCardPreparesTheCurrentWakeStep() {
        launch()
        tap("상세 설정과 가족 이름")
        tap("호출용 마이크 허용하기")
        answer(allow = true)
        tap("호출 준비 확인하기")
        shows("무료 호출 모델 준비")
        tap("무료 호출 모델 준비")
        shows("호출 모델을 준비하지 못했어요. 저장 공간과 앱 설치 상태를 확인해 주세요.")
    }

    @Test
    fun lockScreenCardTellsTheRunningServiceAndOpensBatterySettings() {
        grant(Manifest.permission.RECORD_AUDIO)
        launch()
        PremierVoiceService.start(app, true)
        settle()
        // Locking after the service runs makes the lock-screen toggle stay off and show the unlock
        // message.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceLocked(true)
        tap("잠금 중 일반 대화")
        assertFalse(LocalSettings(app).lockScreenConversation)
        assertEquals("개인 작업은 잠금을 푼 뒤 다시 요청해 주세요.", PremierStatus.current.title)
        tap("잠금 대기 위해 절전 제외")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, phone.opened.last().action)
    }

    @Test
    fun detailedSetupWalksThePreparationSteps() {
        launch()
        tap("상세 설정과 가족 이름")
        tap("마이크 허용하기")
        answer(allow = true)
        tap("기본 어시스턴트 지정하기")
        answer(allow = true)
        tap("문자 권한 허용하기")
        answer(allow = true)
        shows("문자 설정을 확인했어요. 위의 마이크·음성·연락처 준비를 먼저 마쳐 주세요.")
        tap("말할 준비가 되면 짧은 소리")
        // The short-sound option starts on, so one tap turns it off.
        assertFalse(LocalSettings(app).soundFeedback)
        tap("음성 연결 시험하기")
        assertTrue(spoken().last().startsWith("네, 말씀하세요."))
    }

    @Test
    fun familyNameIsSavedForAContact() {
        grant(Manifest.permission.READ_CONTACTS)
        launch()
        tap("상세 설정과 가족 이름")
        tap("가족 이름 정하기")
        tap("별칭 등록할 연락처 보기")
        type("이름 검색", "영희")
        type("김영희님의 별칭", "큰딸")
        tap("김영희님의 별칭 저장")
        // The alias is stored under the contact's CONTACT_ID from the phone's Contacts provider,
        // here 1.
        assertEquals(setOf("큰딸"), LocalSettings(app).aliases("1"))
    }

    @Test
    fun aiConnectionIsSavedEncryptedConsentedAndRemoved() {
        launch()
        tap("상세 설정과 가족 이름")
        // An address without a scheme fails save's validation and shows the format message.
        type("왕눈이 답변 서버 주소", "relay without scheme")
        type("등록 토큰", "secret-token")
        tap("연결 설정 저장")
        shows("서버 주소와 연결 토큰 형식을 확인해 주세요. AI 서비스의 API 키를 여기에 넣지 마세요.")
        type("왕눈이 답변 서버 주소", "http://127.0.0.1:9/")
        type("등록 토큰", "secret-token")
        tap("Google Gemini · 무료 대화")
        tap("연결 설정 저장")
        shows("Gemini 답변 연결을 저장했어요. 질문 전송에 동의한 뒤 연결을 확인해 주세요.")
        val connection = AiConnectionSettings(app)
        // save trims the trailing slash.
        assertEquals("http://127.0.0.1:9", connection.endpoint)
        assertEquals(AiProvider.GEMINI, connection.provider)
        assertEquals("secret-token", connection.token())
        val stored = app.getSharedPreferences("premier-private", 0).all.values
        // No stored preference value holds the token in plain text, which shows it was sealed
        // before writing.
        assertFalse(stored.any { it.toString().contains("secret-token") })
        tap("질문을 서버와 Gemini로 보내기")
        assertTrue(LocalSettings(app).aiTextConsent)
        tap("연결과 전송 동의 지우기")
        // Clearing removes the keys and withdraws consent. A connection object read earlier also
        // reports unconfigured, because it reads preferences live.
        assertFalse(connection.configured || LocalSettings(app).aiTextConsent)
    }

    @Test
    fun aiPreparationCardOpensTheConnectionCardAndStartsAVoiceSession() {
        grant(Manifest.permission.RECORD_AUDIO)
        launch()
        tap("상세 설정과 가족 이름")
        tap("답변 연결 준비")
        compose.onNodeWithText("왕눈이 답변 연결").assertIsDisplayed()
        tap("시간·날짜·배터리")
        // The local-info card starts a voice session whose first reply is the listening prompt.
        assertTrue(spoken().last().startsWith("네, 말씀하세요."))
    }

    @Test
    fun practiceCardStartsAPracticeSession() {
        grant(Manifest.permission.RECORD_AUDIO)
        launch()
        tap("가상 연습 시작하기")
        // A practice session announces itself and marks the status as practice.
        assertTrue(spoken().last().startsWith("지금은 사용 연습이에요."))
        assertTrue(PremierStatus.current.practice)
    }
}
