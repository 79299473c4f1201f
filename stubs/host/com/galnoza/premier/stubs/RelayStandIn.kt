/*
 * Runs a loopback HTTP server whose /v1/answer handler checks the method and Bearer token, records
 * each query, then picks a search or plain reply from the provider and contract headers; other
 * header pairs get 400, and no model or search service is called, the text and source being built
 * from the query.
 */
package com.galnoza.premier.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the answer relay that RelayAiGateway talks to (the maker's server in front of
 * Gemini, Tavily or OpenAI), which can't be had here. It listens on this machine's loopback on a
 * free port and serves POST /v1/answer as the gateway sends it: the Bearer token it was started
 * with is required, and the answer's text and sources are built from the query it received. It
 * searches (sources and a retrievedAt) for Gemini with Tavily and for OpenAI, never for plain
 * Gemini.
 */
class RelayStandIn(private val token: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to save in the AI connection card. */
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

    /** Queries received, in order. */
    val queries: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/v1/answer", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) = exchange.use {
        val (status, json) = respond(it)
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.use { body -> body.write(bytes) }
    }

    private fun respond(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return 405 to JSONObject().put("error", "INVALID_RESPONSE")
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return 401 to JSONObject().put("error", "AUTH_REQUIRED")
        }
        val query = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("query")
        queries += query
        val provider = exchange.requestHeaders.getFirst("X-Galnoza-Provider")
        val contract = exchange.requestHeaders.getFirst("X-Galnoza-Client-Contract")
        val search = contract == "gemini-tavily-v1" || (provider == "openai" && contract == null)
        if (!search && !(provider == "gemini" && contract == "gemini-chat-v1")) {
            return 400 to JSONObject().put("error", "UNAVAILABLE")
        }
        val body = JSONObject().put("searchPerformed", search)
        if (search) {
            val link = "https://search.example/search?q=" + URLEncoder.encode(query, Charsets.UTF_8)
            body.put("text", "‘$query’에 대해 찾은 내용이에요. [출처 1]")
                .put("sources", JSONArray().put(JSONObject().put("title", "${query.take(60)} 검색 결과").put("url", link)))
                .put("retrievedAt", Instant.now().toString())
                .put("searchProvider", "tavily")
        } else {
            body.put("text", "‘$query’에 대한 답변이에요.")
                .put("sources", JSONArray())
                .put("retrievedAt", JSONObject.NULL)
        }
        return 200 to body
    }

    override fun close() = server.stop(0)
}
