package com.galnoza.premier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Defaults to true, so without a provider each SetupButton follows only its own enabled flag.
 */
internal val LocalSetupEnabled = compositionLocalOf { true }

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

@Composable
internal fun SetupButton(
    label: String,
    enabled: Boolean = true,
    action: () -> Unit
) {
    // A button is enabled only if both its own flag and LocalSetupEnabled are true, so providing
    // false disables every SetupButton beneath it.
    OutlinedButton(
        onClick = action,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled && LocalSetupEnabled.current
    ) { Text(label, fontSize = 16.sp) }
}
