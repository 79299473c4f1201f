/*
 * Renders a settings card where the user picks an answer provider, enters a server address and a
 * registration token, and saves or clears the connection. The endpoint draft, the token and the
 * selected provider live in local Compose state. The caller owns the saved endpoint, the
 * configured flag, the provider and consent, and receives changes through onSave, onClear and
 * onConsent. Saving passes the draft, token and selection to onSave, and the token field is
 * emptied only when that call returns true. Once configured, the consent toggle appears only while
 * the selected option matches the saved provider.
 */
package com.galnoza.premier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galnoza.premier.device.AiProvider

/**
 * enabled turns every input, radio row and button on or off together; provider is read only when
 * configured is true.
 */
@Composable
fun AiConnectionCard(
    endpoint: String,
    configured: Boolean,
    consent: Boolean,
    enabled: Boolean = true,
    provider: AiProvider = AiProvider.OPENAI,
    onSave: (String, String, AiProvider) -> Boolean,
    onClear: () -> Unit,
    onConsent: (Boolean) -> Unit,
) {
    // Keyed on endpoint, so when the caller passes a new saved endpoint the draft resets to it and
    // any unsaved edits are dropped; otherwise typed text survives recomposition.
    var draft by remember(endpoint) { mutableStateOf(endpoint) }
    // Not keyed, so the token is never prefilled; it stays in memory only until a successful save
    // or a clear empties it.
    var token by remember { mutableStateOf("") }
    // Re-keyed on configured and provider. An unconfigured card starts at GEMINI_TAVILY whatever
    // provider is passed, and a configured card starts at the saved provider. A change to either
    // key discards a pending selection; for example, the default OPENAI with configured false
    // still shows GEMINI_TAVILY selected.
    var selectedProvider by remember(configured, provider) {
        mutableStateOf(if (configured) provider else AiProvider.GEMINI_TAVILY)
    }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "왕눈이 답변 연결",
                fontWeight = FontWeight.Bold,
                fontSize = 21.sp,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                "처음 한 번 준비하면 따로 AI를 부르지 않고 왕눈이에게 바로 물어볼 수 있어요.",
                lineHeight = 25.sp,
            )
            Text("답변 서비스", fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
            // selectableGroup plus Role.RadioButton on each row lets accessibility services treat
            // the three rows as one radio group, with the whole row of at least 56dp as the click
            // target.
            Column(Modifier.selectableGroup()) {
                listOf(AiProvider.GEMINI_TAVILY, AiProvider.GEMINI, AiProvider.OPENAI)
                    .forEach { option ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .selectable(
                                    selected = selectedProvider == option,
                                    onClick = { selectedProvider = option },
                                    role = Role.RadioButton,
                            enabled = enabled,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The null onClick makes the button only mirror state; clicks are
                            // handled by the row's selectable modifier.
                            RadioButton(selectedProvider == option, null, enabled = enabled)
                            Text(
                                when (option) {
                                    AiProvider.GEMINI_TAVILY -> "Google Gemini + Tavily · 무료 한도 내 대화·검색"
                                    AiProvider.GEMINI -> "Google Gemini · 무료 대화"
                                    AiProvider.OPENAI -> "OpenAI · 별도 API 요금"
                                },
                                Modifier.weight(1f),
                                fontSize = 16.sp,
                            )
                        }
                    }
            }
            // Follows the unsaved selection, not the saved provider, so the text previews an
            // option before it is saved.
            val description = when (selectedProvider) {
                AiProvider.GEMINI_TAVILY -> "따로 검색 모드를 고르지 않아도 질문의 정보를 검색하고 출처와 함께 읽어드려요. 검색 자료가 부족하면 확인하지 못했다고 알려드려요."
                AiProvider.GEMINI -> "일반 질문에 답하고 읽어드려요. 현재 무료 연결에서는 실시간 웹 검색을 사용할 수 없어요."
                AiProvider.OPENAI -> "서버의 OpenAI API 계정으로 답변과 검색을 요청해요. ChatGPT 구독과 별도로 과금돼요."
            }
            Text(description, lineHeight = 25.sp)

            Text(
                "AI 서비스의 API 키는 서버에만 넣어요. 아래에는 왕눈이 서버 주소와 이 휴대폰의 연결 토큰을 입력해 주세요.",
                lineHeight = 25.sp,
            )
            // Longer input is cut to 2048 characters, so a longer paste loses its tail; the
            // address format is not checked here.
            OutlinedTextField(
                draft,
                { draft = it.take(2048) },
                Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("왕눈이 답변 서버 주소") },
                singleLine = true,
                placeholder = { Text("https://...trycloudflare.com") },
            )
            // Cut to 256 characters and shown masked.
            OutlinedTextField(
                token,
                { token = it.take(256) },
                Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("등록 토큰") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Text(
                "저장하거나 연결을 지우면 전송 동의를 다시 확인해요. 토큰은 이 기기에 암호화 저장해요.",
                fontSize = 14.sp,
                lineHeight = 23.sp,
            )
            // Enabled only when both fields hold non-whitespace text, so an endpoint of "  "
            // disables it. onSave's result decides the token: true empties it, false keeps it so
            // the user can retry without retyping.
            OutlinedButton(
                { if (onSave(draft, token, selectedProvider)) token = "" },
                Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = enabled && draft.isNotBlank() && token.isNotBlank(),
            ) { Text("연결 설정 저장") }

            // The status and consent section appears only after the caller reports a saved
            // configuration.
            if (configured) {
                Text("연결 설정 저장됨 · 실제 연결은 질문으로 확인해요.", color = MaterialTheme.colorScheme.primary)
                // When the selection differs from the saved provider, the consent toggle is hidden
                // and a prompt to save first is shown instead, so consent is only offered for the
                // saved provider.
                if (selectedProvider == provider) {
                    Text(
                        "지금 말한 질문을 답변 서버와 ${provider.label}에 보내요. 연락처 목록·문자 받아쓰기·이전 대화를 자동으로 보내지 않아요.",
                        fontSize = 15.sp,
                        lineHeight = 24.sp,
                    )
                    // GEMINI_TAVILY and GEMINI both get the free-tier limit and data-use warning;
                    // only OPENAI gets the billing note.
                    Text(
                        if (provider != AiProvider.OPENAI)
                            "무료 이용에는 횟수 제한이 있어요. 질문과 답변이 Google 서비스 개선에 사용될 수 있어요. 개인정보나 비밀은 말하지 마세요."
                        else "OpenAI API는 ChatGPT 구독과 별도로 과금돼요.",
                        fontSize = 15.sp,
                        lineHeight = 24.sp,
                    )
                    if (provider == AiProvider.GEMINI_TAVILY) {
                        Text(
                            "검색 질문은 Tavily에도 보내요. 서버는 하루 최대 20회, Tavily 검색은 월 1,000크레딧의 무료 한도에서 이용해요. 한도에 도달하면 멈추며 유료 서비스로 자동 전환하지 않아요.",
                            fontSize = 15.sp,
                            lineHeight = 24.sp,
                        )
                    }
                    // consent and onConsent are passed straight through; this card keeps no
                    // consent state of its own.
                    SettingToggle(
                        "질문을 서버와 ${provider.label}로 보내기",
                        consent,
                        onConsent,
                        enabled,
                    )
                } else {
                    Text("선택한 제공자를 저장한 뒤 전송 동의를 확인해 주세요.", fontSize = 15.sp, lineHeight = 24.sp)
                }
                // Only the local token is emptied before onClear runs; draft and selection reset
                // only if the caller then changes endpoint, configured or provider.
                OutlinedButton(
                    {
                        token = ""
                        onClear()
                    },
                    Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    enabled = enabled,
                ) { Text("연결과 전송 동의 지우기") }
            }
        }
    }
}
