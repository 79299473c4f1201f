/*
 * Renders a stateless status panel for wake-word setup from four caller-supplied flags. It counts
 * which of three stored items are present, shows that tally, then one line per item. While an
 * import runs it adds a progress bar and an announced message, and it always ends with a caution
 * note.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WakeSetupStatus(
    keyStored: Boolean,
    keywordStored: Boolean,
    languageStored: Boolean,
    importing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Counts the true flags, so the result ranges 0 to 3; for example, key and language stored but
    // keyword missing gives 2, shown as "2 / 3".
    val stored = listOf(keyStored, keywordStored, languageStored).count { it }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            "호출 준비",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        Text("$stored / 3 저장됨", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp)
        Text("한 번 준비하고, 목소리로 만나세요.", fontSize = 17.sp)
        // Stored items use onSurface while missing ones use the primary colour, so gaps stand out.
        listOf(
            "엔진 키" to keyStored,
            "호출 모델" to keywordStored,
            "한국어 모델" to languageStored,
        ).forEach { (label, ok) ->
            Text(
                "$label · ${if (ok) "저장됨" else "아직 없음"}",
                color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
                fontSize = 17.sp,
            )
        }
        if (importing) {
            // No progress value is passed, so the bar is indeterminate.
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // The polite live region lets screen readers announce this message when it appears,
            // without interrupting current speech.
            Text(
                "모델 파일을 가져오고 있어요. 완료할 때까지 기다려 주세요.",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        HorizontalDivider()
        // Shown regardless of the flags, because a saved file does not guarantee that wake
        // detection works.
        Text(
            "저장된 파일도 기기·언어·엔진 버전이 맞아야 해요. 저장은 호출 성공을 뜻하지 않아요. 준비 후 호출 감지를 시작해 확인해 주세요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            lineHeight = 24.sp,
        )
    }
}
