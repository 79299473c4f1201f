/*
 * Sends a user query to a relay HTTP endpoint on a single background thread and turns the JSON
 * reply into an AiResult passed to a callback. request checks the input and settings on the
 * caller's thread, registers a Request handle in a set guarded by stateLock, and submits perform
 * to the executor. perform sends the POST, reads at most 64 KiB and hands the text to parse, which
 * checks the reply's shape and the provider's search rules. Each Request holds its future and
 * connection so that cancel or close can abort in-flight work. After close, new requests fail at
 * once with UNAVAILABLE.
 */
package com.galnoza.premier.voice

import android.content.Context
import com.galnoza.premier.core.ai.AiAvailability
import com.galnoza.premier.core.ai.AiFailure
import com.galnoza.premier.core.ai.AiMode
import com.galnoza.premier.core.ai.AiResult
import com.galnoza.premier.core.ai.AiSource
import com.galnoza.premier.device.AiConnectionSettings
import com.galnoza.premier.device.AiProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * context is not stored. settings is read afresh on every call to availability and request.
 */
class RelayAiGateway(context: Context, private val settings: AiConnectionSettings) : AiGateway {
    constructor(context: Context) : this(context, AiConnectionSettings(context))

    /**
     * One worker with a queue of one: one query runs and one waits. A further submit, or any
     * submit after shutdown, is rejected with a RuntimeException that request catches.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1))
    /**
     * stateLock guards requests, closed and every write to a Request's cancelled flag. finish also
     * runs callbacks while holding it.
     */
    private val stateLock = Any()
    private val requests = linkedSetOf<Request>()
    private var closed = false

    override fun availability(): AiAvailability = when {
        !settings.configured -> AiAvailability.SETUP_REQUIRED
        settings.provider == AiProvider.GEMINI -> AiAvailability.CHAT
        else -> AiAvailability.CHAT_AND_SEARCH
    }

    override fun request(query: String, mode: AiMode, result: (AiResult) -> Unit): AiRequestHandle {
        // Bad input fails on the caller's thread before settings or the network are touched, and a
        // no-op handle is returned.
        if (query.isBlank() || query.length > 1000 || !validText(query)) {
            result(AiResult.Failure(AiFailure.INVALID_RESPONSE))
            return AiRequestHandle {}
        }
        // Settings are read once here, so the worker uses this snapshot even if settings change
        // mid-flight.
        val endpoint = settings.endpoint
        val token = settings.token()
        val provider = settings.provider
        if (endpoint.isEmpty() || token.isEmpty() || provider == null) {
            result(AiResult.Failure(AiFailure.UNAVAILABLE))
            return AiRequestHandle {}
        }
        if (provider == AiProvider.GEMINI && mode == AiMode.SEARCH) {
            result(AiResult.Failure(AiFailure.SEARCH_UNAVAILABLE))
            return AiRequestHandle {}
        }
        val request = Request(result)
        // Checking closed and adding under the lock close uses means a request is either refused
        // or in the set close cancels.
        synchronized(stateLock) {
            if (closed) {
                result(AiResult.Failure(AiFailure.UNAVAILABLE))
                return AiRequestHandle {}
            }
            requests.add(request)
        }
        try {
            val future = executor.submit {
                val response = perform(endpoint, token, provider, query, mode, request)
                request.finish(response)
            }
            // If cancel ran before this point, attach cancels the future itself.
            request.attach(future)
        } catch (_: RuntimeException) {
            // finish removes the rejected request from the set and reports UNAVAILABLE unless it
            // was cancelled or the gateway is closed.
            request.finish(AiResult.Failure(AiFailure.UNAVAILABLE))
        }
        return request
    }

    override fun close() {
        // The set is copied because each cancel removes itself from requests during iteration.
        val active = synchronized(stateLock) {
            if (closed) return
            closed = true
            requests.toList()
        }
        active.forEach(Request::cancel)
        // shutdownNow interrupts the running task and drops a queued one. A dropped task never
        // calls finish, but its request was already cancelled above.
        executor.shutdownNow()
    }

    private fun perform(
        endpoint: String,
        token: String,
        provider: AiProvider,
        query: String,
        mode: AiMode,
        request: Request
    ): AiResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$endpoint/v1/answer").openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "POST"
                    // Redirects are not followed, so a 3xx reply is handled like any other status
                    // outside 200..299.
                    instanceFollowRedirects = false
                    connectTimeout = 5_000
                    readTimeout = 25_000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $token")
                    // GEMINI_TAVILY is sent as provider "gemini" and differs only by its contract
                    // header. Other providers send their wireName and no contract header.
                    setRequestProperty("X-Galnoza-Provider", if (provider == AiProvider.GEMINI_TAVILY) "gemini" else provider.wireName)
                    if (provider == AiProvider.GEMINI) setRequestProperty("X-Galnoza-Client-Contract", "gemini-chat-v1")
                    if (provider == AiProvider.GEMINI_TAVILY) setRequestProperty("X-Galnoza-Client-Contract", "gemini-tavily-v1")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
            // Registering the connection lets cancel disconnect it. If cancel already happened,
            // the request stops before the body is sent.
            if (!request.useConnection(connection)) return AiResult.Failure(AiFailure.UNAVAILABLE)
            val body = JSONObject().put("query", query).put("mode", mode.name).toString().toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // errorStream can be null when the server sent no body. In that case the status alone
            // picks the failure.
            val stream = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?: return statusFallback(status)
            val bytes = stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Reading stops once the total would pass 64 KiB. For example, 60 KiB buffered
                    // plus an 8 KiB read makes 68 KiB, which gives INVALID_RESPONSE. A body of
                    // exactly 65536 bytes passes.
                    if (output.size() + read > 64 * 1024) return@use null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            val result = parse(status, String(bytes, Charsets.UTF_8), mode, provider)
            // Any status but 200, including other 2xx codes, is parsed as an error body. If that
            // yields only INVALID_RESPONSE, the status decides instead: a 429 with
            // {"error":"bogus"} becomes QUOTA.
            if (status != HttpURLConnection.HTTP_OK && result == AiResult.Failure(AiFailure.INVALID_RESPONSE)) statusFallback(status) else result
        } catch (_: SocketTimeoutException) {
            AiResult.Failure(AiFailure.TIMEOUT)
        } catch (_: IOException) {
            AiResult.Failure(AiFailure.NETWORK)
        } catch (_: Exception) {
            AiResult.Failure(AiFailure.INVALID_RESPONSE)
        } finally {
            // The connection is disconnected on every path, even if cancel already disconnected
            // it.
            connection?.disconnect()
        }
    }

    private fun parse(status: Int, body: String, mode: AiMode, provider: AiProvider): AiResult {
        return try {
            val json = JSONObject(body)
            if (status != HttpURLConnection.HTTP_OK) {
                // The error string must match an AiFailure constant name exactly. For example,
                // "QUOTA" gives QUOTA, while "quota" gives INVALID_RESPONSE.
                val code = json.opt("error") as? String ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
                return AiResult.Failure(AiFailure.entries.firstOrNull { it.name == code } ?: AiFailure.INVALID_RESPONSE)
            }
            // Each field is type-checked with as?, so a missing key or one of the wrong type (a
            // numeric text, say) fails the whole reply.
            val answer = json.opt("text") as? String ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            val searchPerformed = json.opt("searchPerformed") as? Boolean
                ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            val sources = json.opt("sources") as? JSONArray ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            // Plain GEMINI must show no trace of search. Any such trace gives SEARCH_UNAVAILABLE
            // rather than INVALID_RESPONSE.
            if (provider == AiProvider.GEMINI && (searchPerformed || sources.length() > 0 || json.has("grounding"))) {
                return AiResult.Failure(AiFailure.SEARCH_UNAVAILABLE)
            }
            // For GEMINI_TAVILY, a search must name "tavily", a non-search reply may carry no
            // sources and no searchProvider key, and grounding is never allowed.
            if (provider == AiProvider.GEMINI_TAVILY) {
                val searchProvider = json.opt("searchProvider")
                val invalid = json.has("grounding") ||
                    (searchPerformed && searchProvider != "tavily") ||
                    (!searchPerformed && (sources.length() > 0 || json.has("searchProvider")))
                if (invalid) return AiResult.Failure(AiFailure.SEARCH_UNAVAILABLE)
            }
            if (answer.isBlank() || answer.length > 6000 || !validText(answer) || sources.length() > 5) {
                return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            }
            // A missing retrievedAt key makes opt return null, which hits the else branch and
            // fails. An explicit JSON null is accepted as no timestamp.
            val retrievedAt = when (val raw = json.opt("retrievedAt")) {
                JSONObject.NULL -> null
                is String -> raw.takeIf { it.length <= 40 && validTimestamp(it) }
                    ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
                else -> return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            }
            // The returns inside this inline builder leave parse itself, so one bad source rejects
            // the reply.
            val parsedSources = buildList(sources.length()) {
                for (i in 0 until sources.length()) {
                    val item = sources.opt(i) as? JSONObject ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
                    val title = item.opt("title") as? String ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
                    val url = item.opt("url") as? String ?: return AiResult.Failure(AiFailure.INVALID_RESPONSE)
                    if (title.isBlank() || title.length > 100 || !validText(title) || !validSourceUrl(url)) return AiResult.Failure(AiFailure.INVALID_RESPONSE)
                    // Runs of whitespace in titles collapse to one space. URLs are normalized to
                    // ASCII, so duplicates are compared after normalization.
                    add(AiSource(title.trim().replace(Regex("\\s+"), " "), URI(url.trim()).normalize().toASCIIString()))
                }
            }
            // Duplicate URLs fail. A SEARCH mode request or a reply claiming search needs
            // searchPerformed true, at least one source and a timestamp. For example, CHAT mode
            // with searchPerformed false passes with no sources and a null retrievedAt, but SEARCH
            // mode with searchPerformed false fails.
            if (parsedSources.map(AiSource::url).distinct().size != parsedSources.size ||
                ((mode == AiMode.SEARCH || searchPerformed) &&
                    (!searchPerformed || parsedSources.isEmpty() || retrievedAt == null))
            ) {
                return AiResult.Failure(AiFailure.INVALID_RESPONSE)
            }
            AiResult.Answer(answer.trim(), parsedSources, searchPerformed, retrievedAt)
        } catch (_: Exception) {
            AiResult.Failure(AiFailure.INVALID_RESPONSE)
        }
    }

    private fun validTimestamp(value: String): Boolean = try {
        // The lower bound is inclusive and the upper bound exclusive, so 2100-01-01T00:00:00Z
        // itself is rejected.
        val instant = Instant.parse(value)
        instant >= Instant.parse("2000-01-01T00:00:00Z") &&
            instant < Instant.parse("2100-01-01T00:00:00Z")
    } catch (_: Exception) {
        false
    }

    private fun statusFallback(status: Int): AiResult.Failure = AiResult.Failure(
        when (status) {
            // Statuses not listed here, such as 500, map to INVALID_RESPONSE.
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> AiFailure.AUTH_REQUIRED
            HttpURLConnection.HTTP_CLIENT_TIMEOUT, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> AiFailure.TIMEOUT
            HttpURLConnection.HTTP_UNAVAILABLE -> AiFailure.UNAVAILABLE
            429 -> AiFailure.QUOTA
            else -> AiFailure.INVALID_RESPONSE
        }
    )

    private fun validSourceUrl(value: String): Boolean = try {
        // Only https is allowed, with no user info and port 443 or none. The host is lowercased
        // and must be dotted, and each label must be 1 to 63 letters, digits or inner hyphens.
        value.length <= 2_048 && validText(value) && URI(value.trim()).let { parsed ->
            val host = parsed.host?.lowercase() ?: return@let false
            // Hosts made only of digits and dots (bare IPv4 addresses) are rejected.
            parsed.scheme == "https" && parsed.rawUserInfo == null &&
                parsed.port in listOf(-1, 443) && host.contains('.') &&
                host.any { !it.isDigit() && it != '.' } &&
                host.split('.').all { it.matches(Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) }
        }
    } catch (_: Exception) {
        false
    }

    private fun validText(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (Character.isHighSurrogate(character)) {
                if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) return false
                index += 2
                continue
            }
            if (Character.isLowSurrogate(character) ||
                (Character.isISOControl(character) && character !in "\n\r\t")
            ) return false
            index++
        }
        return true
    }

    private inner class Request(private val callback: (AiResult) -> Unit) : AiRequestHandle {
        @Volatile private var future: Future<*>? = null
        @Volatile private var connection: HttpURLConnection? = null
        /**
         * The worker thread and cancelling threads touch these fields. Because they are volatile,
         * in attach or useConnection racing cancel, at least one side sees the other's write.
         */
        @Volatile private var cancelled = false

        fun attach(value: Future<*>) {
            future = value
            if (cancelled) value.cancel(true)
        }

        fun useConnection(value: HttpURLConnection): Boolean {
            connection = value
            if (cancelled) {
                value.disconnect()
                return false
            }
            return true
        }

        override fun cancel() {
            synchronized(stateLock) {
                cancelled = true
                requests.remove(this)
            }
            // Disconnecting and cancelling happen outside the lock, so the worker is interrupted
            // without holding it.
            connection?.disconnect()
            future?.cancel(true)
        }

        fun finish(value: AiResult) {
            // The callback runs under stateLock, so once cancel or close has returned it can no
            // longer fire. A slow callback delays cancel and close.
            synchronized(stateLock) {
                requests.remove(this)
                if (!cancelled && !closed) callback(value)
            }
        }
    }

}
