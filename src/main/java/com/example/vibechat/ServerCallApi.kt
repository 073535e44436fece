/*
 * Wraps the server's call-session HTTP endpoints so the app can start, look up, accept and end
 * calls and list past calls. Each public method trims its inputs and lowercases emails. If a
 * required value is blank, it calls onError at once and sends nothing. Otherwise it builds an
 * OkHttp request and enqueues it, so results come later through onSuccess or onError, never as a
 * return value. A non-2xx status, or a body whose "ok" is not true, becomes a message via
 * extractError, and session objects under "item" are mapped by toCallSessionItem. acceptCall and
 * endCall share updateCallSession; the only shared state is the immutable JSON media type.
 */
package com.example.vibechat

import com.example.vibechat.chats.str
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ServerCallApi {
    /**
     * Content type for the JSON POST bodies built in startCall and updateCallSession.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * One call session as the server reports it. Timestamps stay as raw strings and are never
     * parsed here. toCallSessionItem sets state to "ended" when the server sends none, and sets
     * the optional fields to null when blank.
     */
    data class CallSessionItem(
        val id: String,
        val chatId: String,
        val callerEmail: String,
        val calleeEmail: String,
        val callerName: String,
        val callerImage: String,
        val state: String,
        val startedAt: String?,
        val acceptedAt: String?,
        val endedAt: String?,
        val endedReason: String?,
        val endedByEmail: String?,
        val updatedAt: String?
    )

    /**
     * One past call as listed by getCallHistory. Unlike CallSessionItem, startedAt is non-null (an
     * empty string if absent), the callee's name and image are optional, and there is no
     * updatedAt.
     */
    data class CallHistoryItem(
        val id: String,
        val chatId: String,
        val callerEmail: String,
        val calleeEmail: String,
        val callerName: String,
        val callerImage: String,
        val calleeName: String?,
        val calleeImage: String?,
        val state: String,
        val startedAt: String,
        val acceptedAt: String?,
        val endedAt: String?,
        val endedReason: String?,
        val endedByEmail: String?
    )

    // Passes null to onSuccess when the server reports no incoming call.
    fun getIncomingCall(
        userEmail: String,
        onSuccess: (CallSessionItem?) -> Unit,
        onError: (String) -> Unit
    ) {
        val normalized = userEmail.trim().lowercase()
        // This early onError runs synchronously on the caller's thread, while every other outcome
        // arrives later from the enqueued request.
        if (normalized.isBlank()) {
            onError("userEmail required")
            return
        }
        val encodedEmail = URLEncoder.encode(normalized, StandardCharsets.UTF_8.toString())
        val request = Request.Builder()
            .url("https://chat-server.example/api/calls/incoming?userEmail=$encodedEmail")
            .get()
            .build()

        // The method returns before the request finishes, so callers must wait for a callback
        // rather than read state right after calling.
        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, e ->
                    onError(e.message ?: "Network error")
                },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    val successful = response.isSuccessful
                    response.close()

                    if (!successful) {
                        // The status and body text were captured before the response was closed,
                        // so the error text is still available after the connection is released.
                        onError(extractError(body))
                        return@create
                    }

                    try {
                        val json = JSONObject(body)
                        // A 2xx reply still counts as a failure unless its JSON has "ok" set to
                        // true; a missing "ok" is treated as false.
                        if (!json.optBoolean("ok", false)) {
                            onError(extractError(body))
                            return@create
                        }
                        // optJSONObject yields null for an absent key, a JSON null or a non-object
                        // value, so all three reach onSuccess as "no call" rather than as an
                        // error.
                        val item = json.optJSONObject("item")
                        onSuccess(item?.toCallSessionItem())
                    } catch (e: Exception) {
                        // onSuccess runs inside this try, so an exception thrown by the caller's
                        // own callback is also reported here through onError, along with malformed
                        // JSON.
                        onError(e.message ?: "Response parse error")
                    }
                }
            )
        )
    }

    /**
     * Creates a new call session on the server from a chat and the two participants. It succeeds
     * only when the reply carries the new session.
     */
    fun startCall(
        chatId: String,
        callerEmail: String,
        calleeEmail: String,
        callerName: String,
        callerImage: String,
        onSuccess: (CallSessionItem) -> Unit,
        onError: (String) -> Unit
    ) {
        val normalizedChatId = chatId.trim()
        val normalizedCaller = callerEmail.trim().lowercase()
        val normalizedCallee = calleeEmail.trim().lowercase()
        // Only the chat id and both emails are required; callerName and callerImage may be blank
        // and are still sent as empty strings.
        if (normalizedChatId.isBlank() || normalizedCaller.isBlank() || normalizedCallee.isBlank()) {
            onError("chatId, callerEmail and calleeEmail required")
            return
        }

        val payload = JSONObject()
            .put("chatId", normalizedChatId)
            .put("callerEmail", normalizedCaller)
            .put("calleeEmail", normalizedCallee)
            .put("callerName", callerName.trim())
            .put("callerImage", callerImage.trim())

        val request = Request.Builder()
            .url("https://chat-server.example/api/calls/start")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, e ->
                    onError(e.message ?: "Network error")
                },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    val successful = response.isSuccessful
                    response.close()

                    if (!successful) {
                        onError(extractError(body))
                        return@create
                    }

                    try {
                        val json = JSONObject(body)
                        if (!json.optBoolean("ok", false)) {
                            onError(extractError(body))
                            return@create
                        }
                        val item = json.optJSONObject("item")
                        // Unlike getIncomingCall, a reply without a session is an error here,
                        // because starting a call must produce one.
                        if (item == null) {
                            onError("session missing in response")
                            return@create
                        }
                        onSuccess(item.toCallSessionItem())
                    } catch (e: Exception) {
                        onError(e.message ?: "Response parse error")
                    }
                }
            )
        )
    }

    /**
     * Fetches a single session by id for the given user. It uses the same checks on status, "ok"
     * and "item" as startCall.
     */
    fun getCallSession(
        sessionId: String,
        userEmail: String,
        onSuccess: (CallSessionItem) -> Unit,
        onError: (String) -> Unit
    ) {
        val normalizedSessionId = sessionId.trim()
        val normalizedEmail = userEmail.trim().lowercase()
        if (normalizedSessionId.isBlank() || normalizedEmail.isBlank()) {
            onError("sessionId and userEmail required")
            return
        }

        // Only the email is URL-encoded; the trimmed session id goes into the path as is.
        val encodedEmail = URLEncoder.encode(normalizedEmail, StandardCharsets.UTF_8.toString())
        val request = Request.Builder()
            .url("https://chat-server.example/api/calls/$normalizedSessionId?userEmail=$encodedEmail")
            .get()
            .build()

        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, e ->
                    onError(e.message ?: "Network error")
                },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    val successful = response.isSuccessful
                    response.close()

                    if (!successful) {
                        onError(extractError(body))
                        return@create
                    }

                    try {
                        val json = JSONObject(body)
                        if (!json.optBoolean("ok", false)) {
                            onError(extractError(body))
                            return@create
                        }
                        val item = json.optJSONObject("item")
                        if (item == null) {
                            onError("session missing in response")
                            return@create
                        }
                        onSuccess(item.toCallSessionItem())
                    } catch (e: Exception) {
                        onError(e.message ?: "Response parse error")
                    }
                }
            )
        )
    }

    /**
     * Marks the session accepted. No reason is passed, so the POST body carries only userEmail.
     */
    fun acceptCall(
        sessionId: String,
        userEmail: String,
        onSuccess: (CallSessionItem) -> Unit,
        onError: (String) -> Unit
    ) {
        updateCallSession(
            sessionId = sessionId,
            pathSuffix = "accept",
            userEmail = userEmail,
            endedReason = null,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Ends the session. The reason is trimmed and left out of the body entirely when blank.
     */
    fun endCall(
        sessionId: String,
        userEmail: String,
        endedReason: String,
        onSuccess: (CallSessionItem) -> Unit,
        onError: (String) -> Unit
    ) {
        updateCallSession(
            sessionId = sessionId,
            pathSuffix = "end",
            userEmail = userEmail,
            endedReason = endedReason,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Shared POST for session state changes. The URL is the session id followed by pathSuffix, and
     * success always requires an "item" session in the reply.
     */
    private fun updateCallSession(
        sessionId: String,
        pathSuffix: String,
        userEmail: String,
        endedReason: String?,
        onSuccess: (CallSessionItem) -> Unit,
        onError: (String) -> Unit
    ) {
        val normalizedSessionId = sessionId.trim()
        val normalizedEmail = userEmail.trim().lowercase()
        if (normalizedSessionId.isBlank() || normalizedEmail.isBlank()) {
            onError("sessionId and userEmail required")
            return
        }

        val payload = JSONObject().put("userEmail", normalizedEmail)
        // For example, " declined " is sent as "declined", while null or "   " leaves the
        // endedReason key out.
        val safeReason = endedReason?.trim().orEmpty()
        if (safeReason.isNotBlank()) {
            payload.put("endedReason", safeReason)
        }

        val request = Request.Builder()
            .url("https://chat-server.example/api/calls/$normalizedSessionId/$pathSuffix")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, e ->
                    onError(e.message ?: "Network error")
                },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    val successful = response.isSuccessful
                    response.close()

                    if (!successful) {
                        onError(extractError(body))
                        return@create
                    }

                    try {
                        val json = JSONObject(body)
                        if (!json.optBoolean("ok", false)) {
                            onError(extractError(body))
                            return@create
                        }
                        val item = json.optJSONObject("item")
                        if (item == null) {
                            onError("session missing in response")
                            return@create
                        }
                        onSuccess(item.toCallSessionItem())
                    } catch (e: Exception) {
                        onError(e.message ?: "Response parse error")
                    }
                }
            )
        )
    }

    /**
     * Maps the server's snake_case keys to CallSessionItem, trimming every value. Required text
     * fields become empty strings when missing. state falls back to "ended", so a session without
     * a state reads as finished. The timestamp and end fields, read with str, become null when
     * blank.
     */
    private fun JSONObject.toCallSessionItem(): CallSessionItem = CallSessionItem(
        id = optString("id").trim(),
        chatId = optString("chat_id").trim(),
        callerEmail = optString("caller_email").trim(),
        calleeEmail = optString("callee_email").trim(),
        callerName = optString("caller_name").trim(),
        callerImage = optString("caller_image").trim(),
        state = optString("state").trim().ifBlank { "ended" },
        startedAt = str("started_at").trim().ifBlank { null },
        acceptedAt = str("accepted_at").trim().ifBlank { null },
        endedAt = str("ended_at").trim().ifBlank { null },
        endedReason = str("ended_reason").trim().ifBlank { null },
        endedByEmail = str("ended_by_email").trim().ifBlank { null },
        updatedAt = str("updated_at").trim().ifBlank { null }
    )

    // Uses the "error" field of a JSON body, or the raw body if it isn't JSON.
    private fun extractError(bodyText: String): String {
        return try {
            // For example, {"error":"busy"} gives "busy", and a JSON body with no or blank "error"
            // gives "Request failed".
            JSONObject(bodyText).optString("error").ifBlank { "Request failed" }
        } catch (e: Exception) {
            // Non-JSON text such as "Bad Gateway" is returned unchanged; an empty body fails to
            // parse and ends up as "Request failed".
            bodyText.ifBlank { "Request failed" }
        }
    }

    /**
     * Lists the user's past calls, newest-first or otherwise as the server orders them. limit
     * defaults to 50 and goes into the query without range checks, so zero or negative values are
     * sent as given.
     */
    fun getCallHistory(
        userEmail: String,
        limit: Int = 50,
        onSuccess: (List<CallHistoryItem>) -> Unit,
        onError: (String) -> Unit
    ) {
        val normalized = userEmail.trim().lowercase()
        if (normalized.isBlank()) {
            onError("userEmail required")
            return
        }

        val encodedEmail = URLEncoder.encode(normalized, StandardCharsets.UTF_8.toString())
        val request = Request.Builder()
            .url("https://chat-server.example/api/calls/history?userEmail=$encodedEmail&limit=$limit")
            .get()
            .build()

        // Failure messages here carry a "Network error: " prefix, and a null exception message
        // shows up as "Network error: null".
        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, e ->
                    onError("Network error: ${e.message}")
                },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // The status is read directly from the open response, and a non-2xx body
                        // goes through the same extractError rules as the other calls.
                        onError(extractError(body))
                        return@create
                    }

                    try {
                        val json = JSONObject(body)
                        if (!json.optBoolean("ok", false)) {
                            // The fallback applies only when "error" is absent; unlike
                            // extractError, a present but empty "error" is passed on as an empty
                            // string.
                            val error = json.optString("error", "Request failed")
                            onError(error)
                            return@create
                        }

                        val items = mutableListOf<CallHistoryItem>()
                        // If "items" is missing or is not an array, the call still succeeds with
                        // an empty list.
                        val itemsArray = json.optJSONArray("items")
                        if (itemsArray != null) {
                            for (i in 0 until itemsArray.length()) {
                                // Entries that are not objects are skipped, so [obj, 5, obj]
                                // yields two items.
                                val obj = itemsArray.optJSONObject(i) ?: continue
                                // Unlike toCallSessionItem, values are not trimmed here. startedAt
                                // becomes an empty string and state becomes "ended" only when
                                // their keys are absent.
                                items.add(
                                    CallHistoryItem(
                                        id = obj.optString("id", ""),
                                        chatId = obj.optString("chat_id", ""),
                                        callerEmail = obj.optString("caller_email", ""),
                                        calleeEmail = obj.optString("callee_email", ""),
                                        callerName = obj.optString("caller_name", ""),
                                        callerImage = obj.optString("caller_image", ""),
                                        calleeName = obj.str("callee_name").ifBlank { null },
                                        calleeImage = obj.str("callee_image").ifBlank { null },
                                        state = obj.optString("state", "ended"),
                                        startedAt = obj.optString("started_at", ""),
                                        acceptedAt = obj.str("accepted_at").ifBlank { null },
                                        endedAt = obj.str("ended_at").ifBlank { null },
                                        endedReason = obj.str("ended_reason").ifBlank { null },
                                        endedByEmail = obj.str("ended_by_email").ifBlank { null }
                                    )
                                )
                            }
                        }

                        // Items keep the server's array order.
                        onSuccess(items)
                    } catch (e: Exception) {
                        // Both malformed JSON and exceptions thrown by onSuccess arrive here, with
                        // a "Parse error: " prefix.
                        onError("Parse error: ${e.message}")
                    }
                }
            )
        )
    }
}
