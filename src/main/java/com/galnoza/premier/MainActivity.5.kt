package com.galnoza.premier

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.galnoza.premier.core.DeviceReadiness
import com.galnoza.premier.core.PreparationStep
import com.galnoza.premier.device.DeviceContacts
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val permission: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        notice = if (result[Manifest.permission.RECORD_AUDIO] == true) "" else "마이크 권한이 없어요."
    }

    private fun onWakeStepTapped(readiness: DeviceReadiness, contactsReady: MutableState<Boolean>, audioReady: MutableState<Boolean>, attempts: MutableIntState) {
        when (readiness.wakeStep) {
            PreparationStep.MICROPHONE -> permission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            // If no screen handles the accessibility settings intent, startActivity throws, and
            // the notice tells the user where to look instead.
            PreparationStep.VOICE_OUTPUT -> try {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } catch (e: RuntimeException) {
                notice = "기기 설정에서 한국어 글자 읽어주기 음성을 확인해 주세요."
            }
            PreparationStep.RECOGNITION -> {
                contactsReady.value = true
                notice = "초기 설정에서 음성 인식과 온라인 허용 여부를 확인해 주세요."
            }
            PreparationStep.ASSISTANT -> chooseAssistant()
            else -> {
                contactsReady.value = true
                audioReady.value = true
                attempts.intValue += 1
            }
        }
    }

    @Composable
    private fun ColumnScope.setupCard(enabled: Boolean, contactsOpen: MutableState<Boolean>, settings: LocalSettings) {
        var showContacts by contactsOpen
        Text("연락처에 큰딸, 작은딸처럼 부를 이름을 하나씩 붙여요. 같은 별칭이 여러 번호에 있으면 왕눈이가 다시 물어요.")
        SetupButton(if (showContacts) "연락처 목록 닫기" else "별칭 등록할 연락처 보기", enabled) {
            showContacts = !showContacts
            // Contacts reload on each open, off the main thread. The single-thread worker runs
            // overlapping loads one after another.
            if (showContacts) worker.execute {
                // If loading throws, the empty list makes the permission hint below appear instead
                // of a crash.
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
            val filter = remember { mutableStateOf("") }
            val searchText by filter
            OutlinedTextField(searchText, { filter.value = it }, Modifier.fillMaxWidth(), label = { Text("이름 검색") })
            // Matches are deduplicated by id and capped at 10. An empty search string matches
            // every contact.
            val visibleContacts = contacts.filter { it.name.contains(searchText) }.distinctBy { it.id }.take(10)
            if (visibleContacts.isEmpty()) Text("표시할 연락처가 없어요. 연락처 권한과 등록된 번호를 확인해 주세요.")
            visibleContacts.forEach { contact ->
                key(contact.id) {
                // Because this sits inside key(contact.id), a half-typed alias stays with its
                // contact when the search text changes the list. It starts from the first saved
                // alias, or empty if none is saved.
                val alias = remember { mutableStateOf(settings.aliases(contact.id).firstOrNull().orEmpty()) }
                val value by alias
                Text("${contact.name} · 끝자리 ${contact.lastDigits}", fontWeight = FontWeight.Bold)
                // Aliases are cut to 30 characters as they are typed.
                OutlinedTextField(value, { alias.value = it.take(30) }, Modifier.fillMaxWidth(), label = { Text("${contact.name}님의 별칭") }, singleLine = true)
                SetupButton("${contact.name}님의 별칭 저장") {
                    settings.saveAlias(contact.id, alias.value)
                    notice = "별칭을 저장했어요. 다음 대화부터 적용돼요."
                }
            }
            }
        }
}

    companion object {
        var visible = false
            private set
    }
}
