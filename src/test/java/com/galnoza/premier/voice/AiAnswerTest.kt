package com.galnoza.premier.voice

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.galnoza.premier.PhoneTest
import com.galnoza.premier.core.ai.AiFailure
import com.galnoza.premier.core.ai.AiMode
import com.galnoza.premier.core.ai.AiResult
import com.galnoza.premier.core.ai.AiSource
import com.galnoza.premier.device.AiConnectionSettings
import com.galnoza.premier.device.AiProvider
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.stubs.RelayStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AiAnswerTest : PhoneTest() {
    private val relay = RelayStandIn("relay-token")
    private val question = (1..70).joinToString(" ") { "낱말$it" }

    @After
    fun stopRelay() = relay.close()

    private fun connect(endpoint: String = relay.endpoint, token: String = "relay-token") {
        // Stored before session() so the service finds the relay, the consent and the permission.
        AiConnectionSettings(app).save(endpoint, token, AiProvider.GEMINI_TAVILY)
        LocalSettings(app).aiTextConsent = true
        grant(Manifest.permission.RECORD_AUDIO)
    }

    private fun session() {
        PremierVoiceService.start(app, true)
        settle()
        spoken()
    }

    @Test
    fun questionGoesThroughTheRelayAndIsReadInPagesWithSources() {
        connect()
        session()
        assertTrue(say(question).single().startsWith("답변 1/2 부분이에요. ‘낱말1 낱말2"))
        // The relay received the question unchanged as its only query.
        assertEquals(listOf(question), relay.queries)
        assertTrue(say("다음").single().startsWith("답변 2/2 부분이에요."))
        assertTrue(say("출처").single().contains("1번, 낱말1 낱말2"))
        assertEquals(listOf("AI 대화를 마쳤어요."), say("그만"))
    }

    @Test
    fun answerCardButtonsGoToTheRunningAiSession() {
        connect()
        launch()
        session()
        say(question)
        // The answer card shows the page position, and its buttons act on the running session.
        compose.onNodeWithText("왕눈이 답변 · 1 / 2 부분").performScrollTo().assertIsDisplayed()
        tap("다음 부분")
        assertTrue(spoken().single().startsWith("답변 2/2 부분이에요."))
        tap("출처 듣기")
        assertTrue(spoken().single().startsWith("검색 조회 시점은 한국 시간"))
        tap("새 질문")
        // A new question doesn't carry the previous exchange.
        assertEquals(listOf("새 질문을 말씀해 주세요. 이전 대화는 함께 보내지 않아요."), spoken())
    }

    @Test
    fun wrongTokenIsSpokenAsAnAuthFailure() {
        connect(token = "wrong-token")
        session()
        assertEquals(listOf("AI 연결 인증을 확인해야 해요. 새 질문을 말씀하거나 그만이라고 해 주세요."), say(question))
    }

    @Test
    fun unansweredQuestionTimesOutAfterThirtySeconds() {
        // A loopback socket with a backlog of one that never accepts, so the request never gets a
        // reply.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            connect(endpoint = "http://127.0.0.1:${silent.localPort}")
            session()
            // The relay never answers, so the worker stays in its read: no settle() until the timer.
            check(phone.say(question))
            // Running the main looper alone produces no speech.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(emptyList<String>(), spoken())
            // Advancing 30 seconds fires the timeout, and settle() then lets the result reach
            // speech.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            settle()
            assertEquals(listOf("답변을 기다리는 시간이 지났어요. 자동으로 다시 요청하지 않아요. 새 질문을 말씀하거나 그만이라고 해 주세요."), spoken())
        }
    }

    /**
     * Serves one fixed reply from a loopback server on a free port and returns what the gateway
     * reports.
     */
    private fun reply(provider: AiProvider, status: Int, body: String?, mode: AiMode = AiMode.CHAT): AiResult {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            if (status == 302) exchange.responseHeaders.add("Location", relay.endpoint + "/v1/answer")
            val bytes = body?.toByteArray()
            // A length of -1 makes HttpServer send no body.
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val settings = AiConnectionSettings(app).apply { save("http://127.0.0.1:${server.address.port}", "t", provider) }
            val result = LinkedBlockingQueue<AiResult>()
            // The result arrives through a callback, so a queue hands it back. poll waits up to 10
            // seconds, and !! fails the test if nothing came.
            RelayAiGateway(app, settings).request("질문", mode) { result.put(it) }
            return result.poll(10, TimeUnit.SECONDS)!!
        } finally {
            // Stopped at once, even when the request throws.
            server.stop(0)
        }
    }

    @Test
    fun relayRepliesAreCheckedBeforeTheyAreRead() {
        val source = """{"title":"  날씨   소식 ","url":"https://News.example/a/../b"}"""
        val now = "2026-12-01T00:00:00Z"
        // Title spacing is collapsed and trimmed and the text is trimmed. Dot segments in the URL
        // path are resolved, and the host keeps its case.
        assertEquals(
            AiResult.Answer("맑아요 [출처 1]", listOf(AiSource("날씨 소식", "https://News.example/b")), true, now),
            reply(AiProvider.GEMINI_TAVILY, 200,
                """{"text":" 맑아요 [출처 1] ","searchPerformed":true,"sources":[$source],"retrievedAt":"$now","searchProvider":"tavily"}"""),
        )
        fun failure(reason: AiFailure) = AiResult.Failure(reason)
        // Plain Gemini shows no sign of search; a Tavily search names its provider.
        assertEquals(failure(AiFailure.SEARCH_UNAVAILABLE), reply(AiProvider.GEMINI, 200,
            """{"text":"맑아요","searchPerformed":false,"sources":[$source],"retrievedAt":null}"""))
        assertEquals(failure(AiFailure.SEARCH_UNAVAILABLE), reply(AiProvider.GEMINI_TAVILY, 200,
            """{"text":"맑아요","searchPerformed":true,"sources":[$source],"retrievedAt":"$now","searchProvider":"other"}"""))
        // An empty reply in SEARCH mode from a provider without search is search-unavailable.
        assertEquals(failure(AiFailure.SEARCH_UNAVAILABLE), reply(AiProvider.GEMINI, 200, "{}", AiMode.SEARCH))
        // retrievedAt must be present, sources distinct and https.
        assertEquals(failure(AiFailure.INVALID_RESPONSE), reply(AiProvider.OPENAI, 200,
            """{"text":"맑아요","searchPerformed":false,"sources":[]}"""))
        assertEquals(failure(AiFailure.INVALID_RESPONSE), reply(AiProvider.OPENAI, 200,
            """{"text":"맑아요","searchPerformed":true,"sources":[$source,$source],"retrievedAt":"$now"}"""))
        assertEquals(failure(AiFailure.INVALID_RESPONSE), reply(AiProvider.OPENAI, 200,
            """{"text":"맑아요","searchPerformed":true,"sources":[{"title":"a","url":"http://news.example/a"}],"retrievedAt":"$now"}"""))
        // One byte over 64 KiB is refused whatever its content.
        assertEquals(failure(AiFailure.INVALID_RESPONSE), reply(AiProvider.OPENAI, 200, "x".repeat(64 * 1024 + 1)))
        // Errors: the body's code wins, else the HTTP status; redirects aren't followed.
        assertEquals(failure(AiFailure.QUOTA), reply(AiProvider.OPENAI, 500, """{"error":"QUOTA"}"""))
        assertEquals(failure(AiFailure.QUOTA), reply(AiProvider.OPENAI, 429, null))
        // The unknown body code falls back to the 503 status, and 504 maps to TIMEOUT.
        assertEquals(failure(AiFailure.UNAVAILABLE), reply(AiProvider.OPENAI, 503, """{"error":"SOMETHING"}"""))
        assertEquals(failure(AiFailure.TIMEOUT), reply(AiProvider.OPENAI, 504, null))
        assertEquals(failure(AiFailure.INVALID_RESPONSE), reply(AiProvider.OPENAI, 302, null))
    }
}
