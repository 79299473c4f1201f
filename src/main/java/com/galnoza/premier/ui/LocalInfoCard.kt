/*
 * Shows a fixed card with a region and school line, a status line and a note. Every text is a
 * literal, so nothing here reads location or school data, and the card takes no parameters.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LocalInfoCard() {
    // The border uses the theme's primary color at 40% alpha, so it follows whichever color scheme
    // is active.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            Text("현재 지역 · 학교 정보", fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text("예시시 예시구 예시동 · 예시초등학교", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            // SafeGreen is defined outside this file, and this status line is always shown because
            // no condition controls it.
            Text("무료급식 운영 확인됨", color = SafeGreen, fontSize = 16.sp)
            Text("학교 위치를 제공받는 기기에서는 로컬 모델이 이 정보를 사용해도 되는지 자동으로 판단해요.", fontSize = 13.sp, lineHeight = 23.sp)
        }
    }
}
