/*
 * Wraps the app's HTTP calls to its two servers and turns the JSON answers into the data classes
 * declared here. Each public method builds a Request with get or post and hands it to enqueue, or
 * to enqueueRaw for login, then maps the body's "item" or "items" field inside the success lambda.
 * The signed-in email from me() goes with nearly every call, as userEmail for user calls and as
 * adminEmail through adminList and adminPost. An answer counts only when it carries "ok": true;
 * anything else, including a thrown parse or mapping error, ends in the caller's error callback.
 */
package com.example.vibechat.chats

import com.example.vibechat.ChatHttpCallbacks
import com.example.vibechat.ChatHttpClients
import com.example.vibechat.ServerSessionStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Chats, profile, sign-in and admin calls to the chat server. Every callback runs on an OkHttp
 * thread; error callbacks get the server's "error" text or a short description.
 */
object ServerChatsApi {
    /**
     * Content type of every POST body built by post.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * Host for chats, profile, sign-in, device checks and every admin call except the support
     * conversation list.
     */
    private const val CHAT_SERVER = "https://chat-server.example"
    /**
     * Host for push triggering and the support conversation list.
     */
    private const val APP_BACKEND = "https://app-backend.example"

    /**
     * Filled by toChatListItem. A blank or missing last_message_type becomes TEXT, and missing
     * counts and flags become 0 and false.
     */
    data class ChatListItem(
        val chatId: String,
        val peerName: String,
        val peerEmail: String,
        val peerProfileImage: String,
        val lastMessageText: String,
        val lastMessageType: String,
        val unreadCount: Int,
        val lastMessageDate: String,
        val isPinned: Boolean
    )

    data class DirectChatInfo(val chatId: String)

    /**
     * The nullable fields are null when the server sends null, leaves the key out or sends a blank
     * string, because they are read with strOrNull.
     */
    data class ServerMessageItem(
        val id: String,
        val chatId: String,
        val ownerEmail: String,
        val text: String,
        /** TEXT, IMAGE, VOICE or GIF. */
        val messageType: String,
        val attachmentUrl: String?,
        val voiceDuration: Long,
        val createdAt: String,
        val peerLastReadAt: String?,
        val replyToMessageId: String?,
        val reaction: String?,
        val edited: Boolean
    )

    /**
     * Returned by both getMyProfile and updateMyProfile, each through toMyProfile; avatarUpdatedAt
     * is 0 when absent.
     */
    data class MyProfile(
        val email: String,
        val username: String,
        val about: String,
        val profileImage: String,
        val avatarUpdatedAt: Long
    )

    data class UserSearchItem(
        val email: String,
        val username: String,
        val about: String,
        val profileImage: String,
        val avatarUpdatedAt: Long,
        val lastSeen: String?,
        val isOnline: Boolean
    )

    /**
     * Only the email and username from the answer's item are kept.
     */
    data class LoginResult(val email: String, val username: String)

    data class SupportConversationItem(
        val email: String,
        val topic: String,
        val lastMessage: String,
        val lastMessageAt: String,
        val unreadCount: Int
    )

    data class AdminActionHistoryItem(
        val actionType: String,
        val actorEmail: String,
        val targetEmail: String,
        val reason: String?,
        val summary: String,
        val createdAt: String
    )

    data class AdminBannedWordItem(
        val id: String,
        val word: String,
        val actionType: String,
        val reason: String?,
        val createdAt: String
    )

    data class AdminModerationEventItem(
        val id: String,
        val userEmail: String,
        val actionType: String,
        val triggerWord: String,
        val matchedMessage: String,
        val reasonSentToUser: String?,
        val createdAt: String
    )

    data class AdminLogReportItem(
        val id: String,
        val userEmail: String,
        val appVersion: String,
        val deviceInfo: String,
        val androidVersion: String,
        val logText: String,
        val status: String,
        val createdAt: String
    )

    data class AdminPasswordRecoveryRequestItem(
        val id: String,
        val email: String,
        val username: String,
        val profileImage: String,
        val status: String,
        val adminReply: String?,
        val createdAt: String,
        val completedAt: String?
    )

    data class AdminServerStatus(
        val apiOk: Boolean,
        val pushOk: Boolean,
        val pendingRequests: Int,
        val supportUnread: Int,
        val healthSummary: String,
        /** Null when the server does not report the check. */
        val pgOk: Boolean?,
        val redisOk: Boolean?,
        val uptimeSeconds: Long?,
        val lastRequestAt: String
    )

    data class AdminDeviceItem(
        val userEmail: String,
        val linkedEmails: String,
        val manufacturer: String,
        val model: String,
        val appVersion: String,
        val deviceStatus: String,
        val deviceBanReason: String?,
        val deviceToken: String,
        val androidIdHash: String
    )

    data class AdminDeviceAttemptItem(
        val attemptedEmail: String,
        val attemptedUsername: String,
        val manufacturer: String,
        val model: String,
        val appVersion: String,
        val reason: String,
        val deviceToken: String,
        val androidIdHash: String
    )

    /** interfaces and dnsServers are JSON arrays stored as strings. */
    data class AdminNetworkLogItem(
        val createdAt: String?,
        val ipAddress: String?,
        val vpnDetected: Boolean,
        val vpnProvider: String?,
        val connectionType: String?,
        val interfaces: String?,
        val dnsServers: String?
    )

    // ---- chats and messages ----

    fun getChatsList(onSuccess: (List<ChatListItem>) -> Unit, onError: (String) -> Unit) {
        // Lists chats for the signed-in email. An answer without an "items" array gives an empty
        // list, not an error.
        enqueue(get("$CHAT_SERVER/api/chats", "userEmail" to me()), onError) { json ->
            onSuccess(json.items().map { it.toChatListItem() })
        }
    }

    fun getMessages(chatId: String, onSuccess: (List<ServerMessageItem>) -> Unit, onError: (String) -> Unit) {
        // The chat id is trimmed and placed into the path as given.
        enqueue(get("$CHAT_SERVER/api/chats/${chatId.trim()}/messages", "userEmail" to me()), onError) { json ->
            onSuccess(json.items().map { it.toMessageItem() })
        }
    }

    fun sendMessage(
        chatId: String,
        text: String,
        date: String,
        imageUrl: String?,
        voiceUrl: String?,
        voiceDuration: Long,
        gifUrl: String?,
        onSuccess: (ServerMessageItem) -> Unit,
        onError: (String) -> Unit
    ) {
        // org.json removes a key when put gets null, so a text-only message sends no imageUrl,
        // voiceUrl or gifUrl keys. voiceDuration is always sent, including 0.
        val payload = JSONObject()
            .put("userEmail", me())
            .put("text", text)
            .put("date", date)
            .put("imageUrl", imageUrl)
            .put("voiceUrl", voiceUrl)
            .put("voiceDuration", voiceDuration)
            .put("gifUrl", gifUrl)
        // Returns the server's saved copy of the message. An answer without "item" throws in
        // item(), and enqueueRaw turns that into onError with "item missing in response".
        enqueue(post("$CHAT_SERVER/api/chats/${chatId.trim()}/messages", payload), onError) { json ->
            onSuccess(json.item().toMessageItem())
        }
    }

    fun getOrCreateDirectChat(otherUserEmail: String, onSuccess: (DirectChatInfo) -> Unit, onError: (String) -> Unit) {
        // Both emails are trimmed and lower-cased, so the same pair of users gives the same
        // request whatever case or spacing was typed.
        val payload = JSONObject()
            .put("userEmail", me())
            .put("otherUserEmail", otherUserEmail.trim().lowercase())
        enqueue(post("$CHAT_SERVER/api/chats/direct", payload), onError) { json ->
            onSuccess(DirectChatInfo(json.item().str("chat_id")))
        }
    }

    // ---- users and profile ----

    fun searchUsers(query: String, onSuccess: (List<UserSearchItem>) -> Unit, onError: (String) -> Unit) {
        // The query is trimmed but still sent when empty, as q= with no value.
        enqueue(get("$CHAT_SERVER/api/users/search", "userEmail" to me(), "q" to query.trim()), onError) { json ->
            onSuccess(json.items().map {
                // Missing avatar_updated_at, is_online and last_seen become 0, false and null.
                UserSearchItem(
                    email = it.str("email"),
                    username = it.str("username"),
                    about = it.str("about"),
                    profileImage = it.str("profile_image"),
                    avatarUpdatedAt = it.optLong("avatar_updated_at", 0L),
                    lastSeen = it.strOrNull("last_seen"),
                    isOnline = it.optBoolean("is_online", false)
                )
            })
        }
    }

    fun getMyProfile(onSuccess: (MyProfile) -> Unit, onError: (String) -> Unit) {
        enqueue(get("$CHAT_SERVER/api/profile/me", "userEmail" to me()), onError) { json ->
            onSuccess(json.item().toMyProfile())
        }
    }

    /** Only the non-null fields are changed. */
    fun updateMyProfile(
        username: String? = null,
        about: String? = null,
        profileImageUrl: String? = null,
        profileImageUpdatedAt: Long? = null,
        onSuccess: (MyProfile) -> Unit,
        onError: (String) -> Unit
    ) {
        // Each null argument removes its key from the JSON, because org.json's put with null
        // deletes the mapping, so the server sees only the fields passed. userEmail is always
        // included.
        val payload = JSONObject()
            .put("userEmail", me())
            .put("username", username)
            .put("about", about)
            .put("profileImage", profileImageUrl)
            .put("avatarUpdatedAt", profileImageUpdatedAt)
        // The answer's item is the profile as it stands after the update.
        enqueue(post("$CHAT_SERVER/api/profile/me", payload), onError) { json ->
            onSuccess(json.item().toMyProfile())
        }
    }

    // ---- sign-in, devices, push ----

    /** A blocked account or device goes to onBlocked with section "account" or "device". */
    fun login(
        email: String,
        password: String,
        device: JSONObject,
        onSuccess: (LoginResult) -> Unit,
        onBlocked: (section: String, reason: String?) -> Unit,
        onError: (String) -> Unit
    ) {
        // The email is trimmed and lower-cased like me(); the password is sent unchanged.
        val payload = JSONObject()
            .put("email", email.trim().lowercase())
            .put("password", password)
            .put("device", device)
        // enqueueRaw is used instead of enqueue so a blocked answer is recognised even when its
        // status is not 2xx or it lacks "ok": true. enqueue would send such an answer straight to
        // onError.
        enqueueRaw(post("$CHAT_SERVER/api/auth/login", payload), onError) { successful, body ->
            val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            // The blocked check comes first, so a blocked flag wins over both the status code and
            // ok.
            if (json.optBoolean("blocked", false)) {
                // A blank or missing section is reported as "account", and a blank reason becomes
                // null.
                onBlocked(json.str("section").ifBlank { "account" }, json.strOrNull("reason"))
            } else if (!successful || !json.optBoolean("ok", false)) {
                // Either a non-2xx status or a missing or false ok is enough to fail.
                onError(extractError(body))
            } else {
                // A success without "item" throws here, and enqueueRaw reports it through onError.
                val item = json.item()
                onSuccess(LoginResult(item.str("email"), item.str("username")))
            }
        }
    }

    fun checkDevice(device: JSONObject, onSuccess: (blocked: Boolean, reason: String?) -> Unit, onError: (String) -> Unit) {
        // blocked is false when the key is missing, and reason is null when blank.
        enqueue(post("$CHAT_SERVER/api/devices/check", JSONObject().put("device", device)), onError) { json ->
            onSuccess(json.optBoolean("blocked", false), json.strOrNull("reason"))
        }
    }

    /** Fire and forget: the answer is not reported. */
    fun triggerPush(payload: JSONObject) {
        // Both callbacks are empty, so failures and answers are dropped. The caller's payload is
        // posted as is to APP_BACKEND.
        enqueue(post("$APP_BACKEND/api/push/trigger", payload), {}) {}
    }

    // ---- admin ----

    fun getSupportConversations(onSuccess: (List<SupportConversationItem>) -> Unit, onError: (String) -> Unit) {
        // Unlike the other admin lists, this one goes to APP_BACKEND and is mapped by hand rather
        // than through adminList, so it never sends q.
        enqueue(get("$APP_BACKEND/api/support/chat/conversations", "adminEmail" to me()), onError) { json ->
            onSuccess(json.items().map {
                SupportConversationItem(
                    email = it.str("email"),
                    topic = it.str("topic"),
                    lastMessage = it.str("last_message"),
                    lastMessageAt = it.str("last_message_at"),
                    unreadCount = it.optInt("unread_count", 0)
                )
            })
        }
    }

    fun deleteAdminUser(email: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // adminPost adds adminEmail to this body before sending.
        adminPost("/api/admin/users/delete", JSONObject().put("email", email.trim().lowercase()), onSuccess, onError)
    }

    fun getAdminActionHistory(
        query: String,
        onSuccess: (List<AdminActionHistoryItem>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // A non-null query is always sent as q, trimmed, even when blank.
        adminList("/api/admin/action-history", query, onSuccess, onFailure) { item ->
            AdminActionHistoryItem(
                actionType = item.str("action_type"),
                actorEmail = item.str("actor_email"),
                targetEmail = item.str("target_email"),
                reason = item.strOrNull("reason"),
                summary = item.str("summary"),
                createdAt = item.str("created_at")
            )
        }
    }

    fun getAdminBannedWords(onSuccess: (List<AdminBannedWordItem>) -> Unit, onError: (String) -> Unit) {
        // A null query leaves q out, so only adminEmail is sent.
        adminList("/api/admin/banned-words", null, onSuccess, onError) { item ->
            AdminBannedWordItem(
                id = item.str("id"),
                word = item.str("word"),
                actionType = item.str("action_type"),
                reason = item.strOrNull("reason"),
                createdAt = item.str("created_at")
            )
        }
    }

    fun addAdminBannedWord(
        word: String,
        actionType: String,
        reason: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Only the word is trimmed; actionType and reason go as given.
        val payload = JSONObject()
            .put("word", word.trim())
            .put("actionType", actionType)
            .put("reason", reason)
        adminPost("/api/admin/banned-words", payload, onSuccess, onError)
    }

    fun deleteAdminBannedWord(id: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // The body starts empty. adminPost fills in adminEmail, which is all this call sends apart
        // from the id in the path.
        adminPost("/api/admin/banned-words/${id.trim()}/delete", JSONObject(), onSuccess, onError)
    }

    fun getAdminModerationEvents(
        query: String,
        onSuccess: (List<AdminModerationEventItem>) -> Unit,
        onError: (String) -> Unit
    ) {
        adminList("/api/admin/moderation-events", query, onSuccess, onError) { item ->
            AdminModerationEventItem(
                id = item.str("id"),
                userEmail = item.str("user_email"),
                actionType = item.str("action_type"),
                triggerWord = item.str("trigger_word"),
                matchedMessage = item.str("matched_message"),
                reasonSentToUser = item.strOrNull("reason_sent_to_user"),
                createdAt = item.str("created_at")
            )
        }
    }

    fun deleteAdminModerationEvent(id: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        adminPost("/api/admin/moderation-events/${id.trim()}/delete", JSONObject(), onSuccess, onError)
    }

    fun getAdminLogReports(onSuccess: (List<AdminLogReportItem>) -> Unit, onError: (String) -> Unit) {
        adminList("/api/admin/log-reports", null, onSuccess, onError) { item ->
            AdminLogReportItem(
                id = item.str("id"),
                userEmail = item.str("user_email"),
                appVersion = item.str("app_version"),
                deviceInfo = item.str("device_info"),
                androidVersion = item.str("android_version"),
                logText = item.str("log_text"),
                status = item.str("status"),
                createdAt = item.str("created_at")
            )
        }
    }

    /** Marks the report "archived" when archive is true, otherwise "viewed". */
    fun updateAdminLogReportStatus(
        reportId: String,
        archive: Boolean,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Sends a status string chosen from the archive flag to the shared status route.
        val payload = JSONObject().put("status", if (archive) "archived" else "viewed")
        adminPost("/api/admin/log-reports/${reportId.trim()}/status", payload, onSuccess, onError)
    }

    fun getAdminPasswordRecoveryRequests(
        onSuccess: (List<AdminPasswordRecoveryRequestItem>) -> Unit,
        onError: (String) -> Unit
    ) {
        adminList("/api/admin/password-recovery", null, onSuccess, onError) { item ->
            AdminPasswordRecoveryRequestItem(
                id = item.str("id"),
                email = item.str("email"),
                username = item.str("username"),
                profileImage = item.str("profile_image"),
                status = item.str("status"),
                adminReply = item.strOrNull("admin_reply"),
                createdAt = item.str("created_at"),
                completedAt = item.strOrNull("completed_at")
            )
        }
    }

    fun decideAdminPasswordRecoveryRequest(
        requestId: String,
        approve: Boolean,
        reply: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // approve picks the last path segment, so one method serves both decisions; reply is sent
        // either way.
        val route = if (approve) "approve" else "reject"
        adminPost("/api/admin/password-recovery/${requestId.trim()}/$route", JSONObject().put("reply", reply), onSuccess, onError)
    }

    fun getAdminServerStatus(onSuccess: (AdminServerStatus) -> Unit, onError: (String) -> Unit) {
        // Mapped here rather than through adminList because this answer is a single item, not a
        // list.
        enqueue(get("$CHAT_SERVER/api/admin/server-status", "adminEmail" to me()), onError) { json ->
            val item = json.item()
            // isNull is true both for JSON null and for a missing key, which keeps "not reported"
            // apart from false or 0 for the three nullable checks. The other fields fall back to
            // false, 0 or "".
            onSuccess(
                AdminServerStatus(
                    apiOk = item.optBoolean("api_ok", false),
                    pushOk = item.optBoolean("push_ok", false),
                    pendingRequests = item.optInt("pending_requests", 0),
                    supportUnread = item.optInt("support_unread", 0),
                    healthSummary = item.str("health_summary"),
                    pgOk = if (item.isNull("pg_ok")) null else item.optBoolean("pg_ok"),
                    redisOk = if (item.isNull("redis_ok")) null else item.optBoolean("redis_ok"),
                    uptimeSeconds = if (item.isNull("uptime_seconds")) null else item.optLong("uptime_seconds"),
                    lastRequestAt = item.str("last_request_at")
                )
            )
        }
    }

    fun getAdminDevices(query: String, onSuccess: (List<AdminDeviceItem>) -> Unit, onFailure: (String) -> Unit) {
        adminList("/api/admin/devices", query, onSuccess, onFailure) { item ->
            AdminDeviceItem(
                userEmail = item.str("user_email"),
                linkedEmails = item.str("linked_emails"),
                manufacturer = item.str("manufacturer"),
                model = item.str("model"),
                appVersion = item.str("app_version"),
                deviceStatus = item.str("device_status"),
                deviceBanReason = item.strOrNull("device_ban_reason"),
                deviceToken = item.str("device_token"),
                androidIdHash = item.str("android_id_hash")
            )
        }
    }

    fun blockAdminDevice(
        deviceToken: String,
        androidIdHash: String,
        reason: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The reason is added to the two device keys, and adminPost then adds adminEmail.
        adminPost("/api/admin/devices/block", deviceKeys(deviceToken, androidIdHash).put("reason", reason), onSuccess, onFailure)
    }

    fun unbanAdminDevice(deviceToken: String, androidIdHash: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        adminPost("/api/admin/devices/unban", deviceKeys(deviceToken, androidIdHash), onSuccess, onFailure)
    }

    fun deleteAdminDeviceHistory(deviceToken: String, androidIdHash: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        adminPost("/api/admin/devices/clear-history", deviceKeys(deviceToken, androidIdHash), onSuccess, onFailure)
    }

    fun getAdminDeviceAttempts(
        query: String,
        onSuccess: (List<AdminDeviceAttemptItem>) -> Unit,
        onError: (String) -> Unit
    ) {
        adminList("/api/admin/device-attempts", query, onSuccess, onError) { item ->
            AdminDeviceAttemptItem(
                attemptedEmail = item.str("attempted_email"),
                attemptedUsername = item.str("attempted_username"),
                manufacturer = item.str("manufacturer"),
                model = item.str("model"),
                appVersion = item.str("app_version"),
                reason = item.str("reason"),
                deviceToken = item.str("device_token"),
                androidIdHash = item.str("android_id_hash")
            )
        }
    }

    fun clearAdminDeviceAttempts(deviceToken: String, androidIdHash: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        adminPost("/api/admin/device-attempts/clear", deviceKeys(deviceToken, androidIdHash), onSuccess, onError)
    }

    /** email is the acting admin, targetEmail the user whose network logs are listed. */
    fun adminGetNetworkInfo(
        email: String,
        targetEmail: String,
        onSuccess: (List<AdminNetworkLogItem>) -> Unit,
        onError: (String) -> Unit
    ) {
        // This call takes the admin email as an argument instead of using me(), and lower-cases
        // both emails.
        val request = get(
            "$CHAT_SERVER/api/admin/network-info",
            "adminEmail" to email.trim().lowercase(),
            "email" to targetEmail.trim().lowercase()
        )
        enqueue(request, onError) { json ->
            onSuccess(json.items().map {
                AdminNetworkLogItem(
                    createdAt = it.strOrNull("created_at"),
                    ipAddress = it.strOrNull("ip_address"),
                    vpnDetected = it.optBoolean("vpn_detected", false),
                    vpnProvider = it.strOrNull("vpn_provider"),
                    connectionType = it.strOrNull("connection_type"),
                    interfaces = it.strOrNull("interfaces"),
                    dnsServers = it.strOrNull("dns_servers")
                )
            })
        }
    }

    // ---- helpers ----

    private fun me(): String = ServerSessionStore.currentEmail().trim().lowercase()

    /**
     * Both keys are trimmed and always sent, even when blank.
     */
    private fun deviceKeys(deviceToken: String, androidIdHash: String): JSONObject = JSONObject()
        .put("deviceToken", deviceToken.trim())
        .put("androidIdHash", androidIdHash.trim())

    /** GET of an admin list for the signed-in admin, with the q filter when query is given. */
    private fun <T> adminList(
        path: String,
        query: String?,
        onSuccess: (List<T>) -> Unit,
        onError: (String) -> Unit,
        parse: (JSONObject) -> T
    ) {
        // A mutable list lets q be added only when a query was passed.
        val params = mutableListOf("adminEmail" to me())
        if (query != null) params.add("q" to query.trim())
        // The pairs are spread into get's vararg, where each value is URL-encoded.
        enqueue(get("$CHAT_SERVER$path", *params.toTypedArray()), onError) { json ->
            onSuccess(json.items().map(parse))
        }
    }

    private fun adminPost(path: String, payload: JSONObject, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // This writes into the caller's JSONObject and replaces any adminEmail key it already had.
        payload.put("adminEmail", me())
        // Only "ok": true is checked; the rest of the answer is ignored.
        enqueue(post("$CHAT_SERVER$path", payload), onError) { onSuccess() }
    }

    /**
     * Values go through URLEncoder, which turns a space into + and @ into %40, so q to "a b"
     * becomes q=a+b. Keys are used as written. With no pairs, the URL is returned unchanged.
     */
    private fun get(url: String, vararg params: Pair<String, String>): Request {
        val query = params.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        }
        return Request.Builder()
            .url(if (query.isEmpty()) url else "$url?$query")
            .get()
            .build()
    }

    /**
     * The whole payload is serialised with toString into the request body.
     */
    private fun post(url: String, payload: JSONObject): Request = Request.Builder()
        .url(url)
        .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
        .build()

    /** Sends the request; a failure, a non-2xx answer or "ok": false goes to onError. */
    private fun enqueue(request: Request, onError: (String) -> Unit, onOk: (JSONObject) -> Unit) {
        enqueueRaw(request, onError) { successful, body ->
            val json = if (successful) JSONObject(body) else null
            // A non-2xx status skips parsing and passes extractError's text to onError. A 2xx body
            // that is not JSON throws in the JSONObject constructor, and enqueueRaw reports that
            // with the parse message instead.
            if (json == null || !json.optBoolean("ok", false)) {
                onError(extractError(body))
            } else {
                onOk(json)
            }
        }
    }

    /** Hands the status and body text to onBody; a thrown parse error goes to onError. */
    private fun enqueueRaw(request: Request, onError: (String) -> Unit, onBody: (Boolean, String) -> Unit) {
        // A transport failure reports the exception message, or "Network error" when it has none.
        // On a response, the body is read fully into a string and the response is closed before
        // onBody runs, so callbacks never touch the open response.
        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, e ->
                    onError(e.message ?: "Network error")
                },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    val successful = response.isSuccessful
                    response.close()
                    try {
                        // Any exception from onBody lands in onError, including one thrown by a
                        // caller's success callback. A caller may therefore get onError after its
                        // success callback has begun.
                        onBody(successful, body)
                    } catch (e: Exception) {
                        onError(e.message ?: "Response parse error")
                    }
                }
            )
        )
    }

    // Uses the "error" field of a JSON body, or the raw body if it isn't JSON.
    private fun extractError(bodyText: String): String {
        // {"error":"Forbidden"} gives Forbidden, {"ok":false} gives "Request failed", and a
        // plain-text body such as Bad Gateway is returned as is. An empty body fails to parse and
        // also gives "Request failed".
        return try {
            JSONObject(bodyText).optString("error").ifBlank { "Request failed" }
        } catch (e: Exception) {
            bodyText.ifBlank { "Request failed" }
        }
    }

    /**
     * A value of only spaces also becomes null, since ifBlank treats it as blank.
     */
    private fun JSONObject.strOrNull(name: String): String? = str(name).ifBlank { null }

    /**
     * The thrown exception is caught by enqueueRaw, and its message goes to onError.
     */
    private fun JSONObject.item(): JSONObject =
        optJSONObject("item") ?: throw IllegalStateException("item missing in response")

    private fun JSONObject.items(): List<JSONObject> {
        val array = optJSONArray("items") ?: return emptyList()
        // Entries that are not objects, such as null or a bare string, are skipped, so the list
        // can be shorter than the array.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun JSONObject.toChatListItem(): ChatListItem = ChatListItem(
        chatId = str("chat_id"),
        peerName = str("peer_name"),
        peerEmail = str("peer_email"),
        peerProfileImage = str("peer_profile_image"),
        lastMessageText = str("last_message_text"),
        lastMessageType = str("last_message_type").ifBlank { "TEXT" },
        unreadCount = optInt("unread_count", 0),
        lastMessageDate = str("last_message_date"),
        isPinned = optBoolean("is_pinned", false)
    )

    /**
     * message_type becomes TEXT when blank; voice_duration and edited become 0 and false when
     * absent.
     */
    private fun JSONObject.toMessageItem(): ServerMessageItem = ServerMessageItem(
        id = str("id"),
        chatId = str("chat_id"),
        ownerEmail = str("owner_email"),
        text = str("text"),
        messageType = str("message_type").ifBlank { "TEXT" },
        attachmentUrl = strOrNull("attachment_url"),
        voiceDuration = optLong("voice_duration", 0L),
        createdAt = str("created_at"),
        peerLastReadAt = strOrNull("peer_last_read_at"),
        replyToMessageId = strOrNull("reply_to_message_id"),
        reaction = strOrNull("reaction"),
        edited = optBoolean("edited", false)
    )

    private fun JSONObject.toMyProfile(): MyProfile = MyProfile(
        email = str("email"),
        username = str("username"),
        about = str("about"),
        profileImage = str("profile_image"),
        avatarUpdatedAt = optLong("avatar_updated_at", 0L)
    )
}

/** A JSON null reads as "", not as the text "null"; ServerCallApi reads its sessions with it too. */
internal fun JSONObject.str(name: String): String = if (isNull(name)) "" else optString(name)
