/*
 * Configures Robolectric's shadows into a working phone and keeps the state needed to play the
 * host's part across calls. The constructor sets up the key store, Korean voice, SMS subscription,
 * assistant role, battery, messenger package and contacts provider. settle then drains the main
 * looper and polls each shadow for new work, reacting once to each new TTS engine, recognizer,
 * service intent, opened screen or sent message. say, spoken and answer are the caller's inputs
 * and outputs between settles, and close ends a voice service still running when a test finishes.
 */
package com.galnoza.premier.start

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import android.speech.SpeechRecognizer
import android.telephony.SmsManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.galnoza.premier.assistant.PremierAssistantService
import com.galnoza.premier.stubs.AndroidKeyStoreStandIn
import com.galnoza.premier.voice.PremierVoiceService
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowVoiceInteractionService

/**
 * The phone the app runs on inside Robolectric: unlocked, with a Korean TTS voice whose utterances
 * complete, an on-device recognizer, a SIM that sends SMS, KakaoTalk installed and a few contacts.
 * It also does the host's part that Robolectric leaves to its caller: it answers TTS start-up,
 * opens the recognizer's ears, runs the services the app starts and stops, and answers the
 * app's permission and assistant-role requests.
 */
class StandInPhone(private val app: Application) {
    /**
     * Each TTS engine answered so far, with how many of its utterances spoken() has already
     * returned.
     */
    private val spokenSoFar = mutableMapOf<TextToSpeech, Int>()
    /**
     * The recognizer that was told it's ready and is awaiting words; say clears it, so each ready
     * callback carries one utterance.
     */
    private var listening: SpeechRecognizer? = null
    /**
     * The running voice service; later start commands reach this same instance rather than a new
     * one.
     */
    private var voice: ServiceController<PremierVoiceService>? = null
    /**
     * Start ids rise across the phone's whole life, so each command gets a new one.
     */
    private var startId = 0
    /**
     * The last sent-message record reported, compared by identity.
     */
    private var reported: Any? = null
    /**
     * Per permission: true after its first denial, false after the second; read to set the
     * rationale flag.
     */
    private val rationale = mutableMapOf<String, Boolean>()

    /** The SIM's report on each message it sends; null: it never reports. */
    var smsReport: Int? = Activity.RESULT_OK

    /** Screens the app asked Android to open (a call, KakaoTalk, settings), oldest first. */
    val opened = mutableListOf<Intent>()

    init {
        AndroidKeyStoreStandIn.install()
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        ShadowTextToSpeech.addVoice(Voice("ko-kr-local", Locale.KOREAN, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val packages = shadowOf(app.packageManager)
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM)
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_ASSISTANT)
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            // 80 percent and discharging, which AndroidLocalInfo reports as NOT_CHARGING.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        }
        packages.installPackage(PackageInfo().apply {
            packageName = KAKAO
            applicationInfo = ApplicationInfo().apply { packageName = KAKAO }
        })
        // Two exported activities with matching filters let both the package's launch intent and a
        // text ACTION_SEND aimed at it resolve.
        val main = ComponentName(KAKAO, "$KAKAO.activity.SplashActivity")
        val share = ComponentName(KAKAO, "$KAKAO.activity.ShareActivity")
        listOf(main, share).forEach { packages.addActivityIfNotPresent(it).exported = true }
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        packages.addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
        })
        // Every query to the contacts authority goes to Contacts below.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    /** Makes the app the phone's assistant, as choosing it in the role screen does. */
    fun chooseAssistant() {
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_ASSISTANT, app.packageName, Process.myUserHandle())
        ShadowVoiceInteractionService.setActiveService(ComponentName(app, PremierAssistantService::class.java))
    }

    /**
     * Lets the app run until nothing changes: the main looper's due work (never jumping past the
     * app's own timers), its background threads, TTS start-up, the recognizer and the services.
     * The app's workers come from Executors' default factory ("pool-" threads); one that is
     * running (a relay request, say) keeps the phone busy.
     */
    fun settle(idleUi: () -> Unit = {}) {
        // quiet counts consecutive rounds with nothing new. Five such rounds end the loop, and 400
        // rounds cap it if the app never settles.
        var quiet = 0
        var rounds = 0
        while (quiet < 5 && rounds++ < 400) {
            idleUi()
            shadowOf(Looper.getMainLooper()).idle()
            // or rather than || so every poller runs each round, even after an earlier one reports
            // a change.
            val changed = startTts() or openEars() or runServices() or noteOpened() or reportSms()
            // Only a RUNNABLE pool thread counts as work; a blocked or waiting one lets the phone
            // go quiet.
            val working = Thread.getAllStackTraces().keys.any { it.name.startsWith("pool-") && it.state == Thread.State.RUNNABLE }
            quiet = if (changed || working || !shadowOf(Looper.getMainLooper()).isIdle) 0 else quiet + 1
            // A quiet round sleeps briefly so background threads can post their results.
            if (!changed) Thread.sleep(20)
        }
    }

    /** What the user says while the app listens; false when the app isn't listening. */
    fun say(words: String): Boolean {
        val ears = listening ?: return false
        listening = null
        shadowOf(ears).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        })
        return true
    }

    /** The app's utterances since the last call. */
    fun spoken(): List<String> = spokenSoFar.keys.flatMap { tts ->
        val all = shadowOf(tts).spokenTextList
        // Example: an engine with 3 recorded utterances and a stored count of 1 yields the last 2
        // and stores 3.
        all.drop(spokenSoFar.getValue(tts)).also { spokenSoFar[tts] = all.size }
    }

    /** Answers the activity's pending permission or assistant-role request; false when none is pending. */
    fun answer(activity: Activity, allow: Boolean): Boolean {
        // A role request is answered first; anything else must carry permission names, or nothing
        // is answered.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        val action = request.intent.action
        if (action == RoleManager.ACTION_REQUEST_ROLE) {
            if (allow) chooseAssistant()
            shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            return true
        }
        val names = request.intent.getStringArrayExtra(EXTRA_NAMES) ?: return false
        if (allow) shadowOf(app).grantPermissions(*names)
        // As on Android 11 and later, a second denial stops the system from asking again.
        else names.forEach { rationale[it] = it !in rationale }
        // The rationale flag is set for every name and follows the stored value; an allow leaves
        // that value as it was.
        names.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale[it] == true) }
        // Every name gets the same outcome, returned as RESULT_OK with names and per-name results,
        // the shape a permission request's result carries.
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results))
        return true
    }

    private fun noteOpened(): Boolean {
        val intent = shadowOf(app).nextStartedActivity ?: return false
        // Permission and role requests aren't recorded in opened.
        if (intent.action != RoleManager.ACTION_REQUEST_ROLE && intent.action != REQUEST_PERMISSIONS) opened += intent
        return true
    }

    /** The SIM sends each new message and reports it sent. */
    private fun reportSms(): Boolean {
        @Suppress("DEPRECATION")
        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM)).lastSentTextMessageParams ?: return false
        // Identity marks a message as reported, so sending the same text again is still reported.
        if (sent === reported) return false
        reported = sent
        // With smsReport null no report is sent; otherwise smsReport is the result code the
        // PendingIntent is sent with.
        smsReport?.let { sent.sentIntent?.send(it) }
        return true
    }

    private fun startTts(): Boolean {
        // Only the latest engine is checked. A new one gets SUCCESS from its init listener once
        // and is then tracked by spoken().
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return false
        if (tts in spokenSoFar) return false
        spokenSoFar[tts] = 0
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return true
    }

    private fun openEars(): Boolean {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return false
        val shadow = shadowOf(recognizer)
        // A recognizer opens only after the app has started listening on it, and never while it is
        // destroyed or already open.
        if (recognizer === listening || shadow.isDestroyed || shadow.lastRecognizerIntent == null) return false
        listening = recognizer
        shadow.triggerOnReadyForSpeech(Bundle())
        return true
    }

    private fun runServices(): Boolean {
        var changed = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != PremierVoiceService::class.java.name) continue
            // The first start creates the service; later ones deliver another start command to the
            // same instance.
            val controller = voice ?: Robolectric.buildService(PremierVoiceService::class.java, intent).create()
            voice = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            changed = true
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            // stopVoice sits left of || so it runs even when changed is already true.
            if (intent.component?.className == PremierVoiceService::class.java.name) changed = stopVoice() || changed
        }
        // A service that stopped itself is destroyed here too.
        if (voice?.get()?.let { shadowOf(it).isStoppedBySelf } == true) changed = stopVoice() || changed
        return changed
    }

    /** Ends a voice service that is still running, as Android does when the app's process ends. */
    fun close() {
        stopVoice()
    }

    private fun stopVoice(): Boolean {
        val controller = voice ?: return false
        voice = null
        controller.destroy()
        return true
    }

    /** The phone's address book: a few people with their numbers. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            // Without a projection the three phone columns are returned; a requested column
            // missing from a row comes back null.
            val columns = projection ?: arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
            return MatrixCursor(columns).apply {
                // Selection, arguments and order are ignored: every query gets all of PEOPLE in
                // list order.
                PEOPLE.forEach { row -> addRow(columns.map { row[it] }) }
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        const val KAKAO = "com.kakao.talk"
        const val SIM = 1
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        /**
         * CONTACT_ID values are the keys aliases are saved under, as HomeScreenTest checks for id
         * 1.
         */
        val PEOPLE = listOf(
            mapOf(Phone.CONTACT_ID to "1", Phone.DISPLAY_NAME to "김영희", Phone.NUMBER to "010-1234-5678"),
            mapOf(Phone.CONTACT_ID to "2", Phone.DISPLAY_NAME to "김철수", Phone.NUMBER to "010-2345-6789"),
            mapOf(Phone.CONTACT_ID to "3", Phone.DISPLAY_NAME to "박민수", Phone.NUMBER to "010-3456-7890"),
        )
    }
}
