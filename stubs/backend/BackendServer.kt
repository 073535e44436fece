/*
 * Stand-in for the backends the VibeChat app talks to and that can't be had here: the chat server
 * (chat-server.example), the app backend (app-backend.example), the update host
 * (updates-host.example), Tenor and GIPHY GIF search, and Cloudinary's upload API. All of them are
 * served by path on one local port (the app is pointed at it with -Dvibechat.server=<url>).
 *
 * It keeps its state in memory, loaded from a seed JSON (see seed.json), and does the real work:
 * logins, chats and messages, support chat with banned-word moderation, admin screens, calls,
 * pushes (recorded), update manifest, GIF search over a small catalogue, media uploads, the test APK
 * (bytes from the seed's base64 "test_apk").
 * Only the JDK's HttpServer and org.json are used. Each request prints "METHOD path status".
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class BackendServer private constructor(private val http: HttpServer) {

    class Media(val bytes: ByteArray, val contentType: String)

    // State. Tests may read it; wrap reads in read { } so they don't race a request.
    val users = mutableListOf<JSONObject>()
    val chats = mutableListOf<JSONObject>()
    val messages = mutableListOf<JSONObject>()
    val calls = mutableListOf<JSONObject>()
    val registrationRequests = mutableListOf<JSONObject>()
    val passwordRecoveryRequests = mutableListOf<JSONObject>()
    val devices = mutableListOf<JSONObject>()
    val deviceAttempts = mutableListOf<JSONObject>()
    val logReports = mutableListOf<JSONObject>()
    val bannedWords = mutableListOf<JSONObject>()
    val moderationEvents = mutableListOf<JSONObject>()
    val networkLogs = mutableListOf<JSONObject>()
    val actionHistory = mutableListOf<JSONObject>()
    val supportMessages = mutableListOf<JSONObject>()
    val pushes = mutableListOf<JSONObject>()
    val gifs = mutableListOf<JSONObject>()
    val media = mutableMapOf<String, Media>()
    var updateManifest = JSONObject()
    var testApk: ByteArray? = null

    val port: Int get() = http.address.port
    val url: String get() = "http://${http.address.address.hostAddress}:$port"

    private val startedAtMs = System.currentTimeMillis()
    private var lastRequestAt = ""
    private var nextId = 1000
    private var lastStampMs = 0L

    fun stop() = http.stop(0)

    fun <T> read(block: BackendServer.() -> T): T = synchronized(this) { block() }

    // ---------------------------------------------------------------- plumbing

    class Req(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JSONObject,
        val raw: ByteArray,
        val contentType: String,
        val groups: List<String>
    ) {
        /** A query parameter, else a body field, else "". */
        fun param(name: String): String =
            query[name] ?: if (body.isNull(name)) "" else body.optString(name)

        fun email(name: String): String = param(name).trim().lowercase()
    }

    class Res(val status: Int, val json: JSONObject?, val bytes: ByteArray? = null, val contentType: String = JSON_TYPE)

    /** Thrown by a handler to answer {ok:false, error, ...extra} with the given status. */
    class Fail(val status: Int, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

    private class Route(val method: String, val regex: Regex, val handler: (Req) -> Res)

    private fun ok(vararg fields: Pair<String, Any?>): Res {
        val json = JSONObject().put("ok", true)
        fields.forEach { (key, value) -> json.put(key, value) }
        return Res(200, json)
    }

    private fun dispatch(exchange: HttpExchange) {
        val res = try {
            answer(exchange)
        } catch (e: Exception) {
            Res(500, JSONObject().put("ok", false).put("error", e.toString()))
        }
        val bytes = synchronized(this) { res.json?.toString()?.toByteArray(UTF8) } ?: res.bytes ?: ByteArray(0)
        println("${exchange.requestMethod} ${exchange.requestURI.path} ${res.status}")
        exchange.responseHeaders.set("Content-Type", res.contentType)
        exchange.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Res {
        val raw = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = try {
            if (raw.isEmpty() || contentType.startsWith("multipart")) JSONObject() else JSONObject(String(raw, UTF8))
        } catch (e: Exception) {
            JSONObject()
        }
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        return synchronized(this) {
            lastRequestAt = now()
            try {
                val (route, match) = routes.firstNotNullOfOrNull { route ->
                    if (route.method != method) null else route.regex.matchEntire(path)?.let { route to it }
                } ?: throw Fail(404, "Not found")
                route.handler(Req(method, path, query, body, raw, contentType, match.groupValues.drop(1)))
            } catch (f: Fail) {
                val json = JSONObject().put("ok", false).put("error", f.message)
                f.extra.keys().forEach { key -> json.put(key, f.extra.get(key)) }
                Res(f.status, json)
            }
        }
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        return rawQuery.split("&").filter { it.isNotEmpty() }.associate { pair ->
            val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            key to URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }
    }

    /** The current time; strictly increasing, so stamps order events even within one millisecond. */
    private fun now(): String {
        lastStampMs = maxOf(System.currentTimeMillis(), lastStampMs + 1)
        return ISO.format(Instant.ofEpochMilli(lastStampMs))
    }

    private fun newId(prefix: String): String = "$prefix-${++nextId}"

    private fun JSONObject.s(name: String): String = if (isNull(name)) "" else optString(name)

    private fun JSONObject.copy(): JSONObject = JSONObject(toString())

    private fun JSONObject.strings(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    private fun List<JSONObject>.newestFirst(field: String = "created_at") = sortedByDescending { it.s(field) }

    private fun List<JSONObject>.search(q: String, vararg fields: String): List<JSONObject> {
        val needle = q.trim()
        if (needle.isEmpty()) return this
        return filter { item -> fields.any { item.s(it).contains(needle, ignoreCase = true) } }
    }

    private fun required(req: Req, vararg names: String) {
        val missing = names.filter { req.param(it).isBlank() }
        if (missing.isNotEmpty()) throw Fail(400, "Не заполнено: ${missing.joinToString()}")
    }

    // ---------------------------------------------------------------- domain helpers

    private fun user(email: String): JSONObject? = users.find { it.s("email").equals(email.trim(), ignoreCase = true) }

    private fun isOnline(user: JSONObject): Boolean = try {
        Instant.parse(user.s("last_seen")).isAfter(Instant.now().minusSeconds(ONLINE_WINDOW_SECONDS))
    } catch (e: Exception) {
        false
    }

    private fun profileJson(user: JSONObject) = JSONObject()
        .put("email", user.s("email"))
        .put("username", user.s("username"))
        .put("about", user.s("about"))
        .put("profile_image", user.s("profile_image"))
        .put("avatar_updated_at", user.optLong("avatar_updated_at", 0L))

    /** The admin named by adminEmail; anyone else gets 403. */
    private fun requireAdmin(req: Req): String {
        val email = req.email("adminEmail")
        val admin = user(email)
        if (admin == null || !admin.optBoolean("is_admin", false)) throw Fail(403, "Недостаточно прав администратора")
        return email
    }

    private fun recordAction(type: String, actor: String, target: String, reason: String, summary: String) {
        actionHistory.add(
            JSONObject()
                .put("id", newId("act"))
                .put("action_type", type)
                .put("actor_email", actor)
                .put("target_email", target)
                .put("reason", reason)
                .put("summary", summary)
                .put("created_at", now())
        )
    }

    private fun chat(req: Req, email: String): JSONObject {
        val chat = chats.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Чат не найден")
        if (email !in chat.strings("members")) throw Fail(403, "Нет доступа к чату")
        return chat
    }

    private fun lastRead(chat: JSONObject, email: String): String =
        chat.optJSONObject("last_read")?.let { if (it.isNull(email)) "" else it.optString(email) }.orEmpty()

    /** A message as the wire shows it; peer_last_read_at is set once the other member has read it. */
    private fun messageJson(chat: JSONObject, message: JSONObject): JSONObject {
        val peer = chat.strings("members").firstOrNull { it != message.s("owner_email") }.orEmpty()
        val peerRead = lastRead(chat, peer)
        val json = message.copy()
        if (!json.has("attachment_url")) json.put("attachment_url", "")
        if (!json.has("voice_duration")) json.put("voice_duration", 0)
        if (!json.has("edited")) json.put("edited", false)
        if (peerRead.isNotEmpty() && peerRead >= message.s("created_at")) json.put("peer_last_read_at", peerRead)
        return json
    }

    private fun sameDevice(device: JSONObject, token: String, hash: String): Boolean =
        (token.isNotBlank() && device.s("device_token") == token) || (hash.isNotBlank() && device.s("android_id_hash") == hash)

    private fun deviceKeys(req: Req): Pair<String, String> {
        val keys = req.param("deviceToken").trim() to req.param("androidIdHash").trim()
        if (keys.first.isBlank() && keys.second.isBlank()) throw Fail(400, "Не указано устройство")
        return keys
    }

    private fun containsWord(text: String, word: String): Boolean =
        Regex("(?iu)(?<![\\p{L}\\p{N}_])" + Regex.escape(word.trim()) + "(?![\\p{L}\\p{N}_])").containsMatchIn(text)

    private fun gifMatches(gif: JSONObject, q: String): Boolean {
        val haystack = (gif.s("title") + " " + gif.strings("tags").joinToString(" ")).lowercase()
        return q.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }.all { haystack.contains(it) }
    }

    // ---------------------------------------------------------------- routes

    private val routes: List<Route> = listOf(
        // --- sign-in, devices, activity, push
        Route("POST", Regex("/api/auth/login")) { req ->
            val email = req.email("email")
            val user = user(email)
            if (user == null || user.s("password") != req.param("password")) throw Fail(401, "Неверный email или пароль")
            val device = req.body.optJSONObject("device") ?: JSONObject()
            val token = device.s("deviceToken")
            val hash = device.s("androidIdHash")
            val blockedDevice = devices.find { sameDevice(it, token, hash) && it.s("device_status") == "blocked" }
            if (blockedDevice != null) {
                deviceAttempts.add(
                    JSONObject()
                        .put("id", newId("att"))
                        .put("attempted_email", email)
                        .put("attempted_username", user.s("username"))
                        .put("manufacturer", device.s("manufacturer"))
                        .put("model", device.s("model"))
                        .put("app_version", device.s("appVersion"))
                        .put("reason", blockedDevice.s("device_ban_reason"))
                        .put("device_token", token)
                        .put("android_id_hash", hash)
                        .put("created_at", now())
                )
                throw Fail(403, "Устройство заблокировано", JSONObject().put("blocked", true).put("section", "device").put("reason", blockedDevice.s("device_ban_reason")))
            }
            if (user.optBoolean("blocked", false)) {
                throw Fail(403, "Аккаунт заблокирован", JSONObject().put("blocked", true).put("section", "account").put("reason", user.s("blocked_reason")))
            }
            if (token.isNotBlank() || hash.isNotBlank()) {
                val record = devices.find { sameDevice(it, token, hash) }
                    ?: JSONObject().put("device_status", "active").put("device_ban_reason", "").also { devices.add(it) }
                val linked = record.s("linked_emails").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                record.put("user_email", email)
                    .put("linked_emails", (linked + email).distinct().joinToString(", "))
                    .put("manufacturer", device.s("manufacturer"))
                    .put("model", device.s("model"))
                    .put("android_version", device.s("androidVersion"))
                    .put("app_version", device.s("appVersion"))
                    .put("device_token", token)
                    .put("android_id_hash", hash)
                    .put("updated_at", now())
            }
            user.put("last_seen", now())
            ok("item" to JSONObject().put("email", user.s("email")).put("username", user.s("username")))
        },
        Route("POST", Regex("/api/devices/check")) { req ->
            val device = req.body.optJSONObject("device") ?: JSONObject()
            val blocked = devices.find { sameDevice(it, device.s("deviceToken"), device.s("androidIdHash")) && it.s("device_status") == "blocked" }
            ok("blocked" to (blocked != null), "reason" to blocked?.s("device_ban_reason"))
        },
        Route("POST", Regex("/api/users/update-activity")) { req ->
            user(req.email("email"))?.put("last_seen", now())
            ok()
        },
        Route("POST", Regex("/api/push/trigger")) { req ->
            pushes.add(req.body.copy().put("created_at", now()))
            ok()
        },

        // --- profile and users
        Route("GET", Regex("/api/profile/me")) { req ->
            val user = user(req.email("userEmail")) ?: throw Fail(404, "Пользователь не найден")
            ok("item" to profileJson(user))
        },
        Route("POST", Regex("/api/profile/me")) { req ->
            val user = user(req.email("userEmail")) ?: throw Fail(404, "Пользователь не найден")
            if (req.body.has("username")) {
                val username = req.param("username").trim()
                if (username.length < 3) throw Fail(400, "Имя пользователя слишком короткое")
                user.put("username", username)
            }
            if (req.body.has("about")) user.put("about", req.param("about"))
            if (req.body.has("profileImage")) user.put("profile_image", req.param("profileImage"))
            if (req.body.has("avatarUpdatedAt")) user.put("avatar_updated_at", req.body.optLong("avatarUpdatedAt"))
            ok("item" to profileJson(user))
        },
        Route("GET", Regex("/api/users/search")) { req ->
            val me = req.email("userEmail")
            val q = req.param("q").trim()
            val found = if (q.isEmpty()) emptyList() else users.filter { it.s("email") != me }.search(q, "email", "username")
            ok("items" to JSONArray(found.map { user ->
                profileJson(user).put("last_seen", user.s("last_seen")).put("is_online", isOnline(user))
            }))
        },

        // --- chats and messages
        Route("GET", Regex("/api/chats")) { req ->
            val me = req.email("userEmail")
            val items = chats.filter { me in it.strings("members") }.map { chat ->
                val peer = chat.strings("members").firstOrNull { it != me } ?: me
                val peerUser = user(peer)
                val chatMessages = messages.filter { it.s("chat_id") == chat.s("id") }
                val last = chatMessages.maxByOrNull { it.s("created_at") }
                val myRead = lastRead(chat, me)
                JSONObject()
                    .put("chat_id", chat.s("id"))
                    .put("peer_name", peerUser?.s("username")?.ifBlank { null } ?: peer)
                    .put("peer_email", peer)
                    .put("peer_profile_image", peerUser?.s("profile_image").orEmpty())
                    .put("last_message_text", last?.s("text").orEmpty())
                    .put("last_message_type", last?.s("message_type") ?: "TEXT")
                    .put("unread_count", chatMessages.count { it.s("owner_email") != me && it.s("created_at") > myRead })
                    .put("last_message_date", last?.s("created_at") ?: chat.s("created_at"))
                    .put("is_pinned", me in chat.strings("pinned_by"))
            }.sortedWith(compareByDescending<JSONObject> { it.optBoolean("is_pinned") }.thenByDescending { it.s("last_message_date") })
            ok("items" to JSONArray(items))
        },
        Route("POST", Regex("/api/chats/direct")) { req ->
            required(req, "userEmail", "otherUserEmail")
            val me = req.email("userEmail")
            val other = req.email("otherUserEmail")
            if (user(other) == null) throw Fail(404, "Пользователь не найден")
            if (other == me) throw Fail(400, "Нельзя создать чат с самим собой")
            val chat = chats.find { it.strings("members").toSet() == setOf(me, other) }
                ?: JSONObject()
                    .put("id", newId("chat"))
                    .put("members", JSONArray(listOf(me, other)))
                    .put("created_at", now())
                    .put("last_read", JSONObject())
                    .also { chats.add(it) }
            ok("item" to JSONObject().put("chat_id", chat.s("id")))
        },
        Route("GET", Regex("/api/chats/([^/]+)/messages")) { req ->
            val me = req.email("userEmail")
            val chat = chat(req, me)
            val chatMessages = messages.filter { it.s("chat_id") == chat.s("id") }.sortedBy { it.s("created_at") }
            (chat.optJSONObject("last_read") ?: JSONObject().also { chat.put("last_read", it) }).put(me, now())
            ok("items" to JSONArray(chatMessages.map { messageJson(chat, it) }))
        },
        Route("POST", Regex("/api/chats/([^/]+)/messages")) { req ->
            val me = req.email("userEmail")
            val chat = chat(req, me)
            val (type, attachment) = when {
                req.param("imageUrl").isNotBlank() -> "IMAGE" to req.param("imageUrl")
                req.param("voiceUrl").isNotBlank() -> "VOICE" to req.param("voiceUrl")
                req.param("gifUrl").isNotBlank() -> "GIF" to req.param("gifUrl")
                else -> "TEXT" to ""
            }
            if (type == "TEXT" && req.param("text").isBlank()) throw Fail(400, "Пустое сообщение")
            val message = JSONObject()
                .put("id", newId("msg"))
                .put("chat_id", chat.s("id"))
                .put("owner_email", me)
                .put("text", req.param("text"))
                .put("message_type", type)
                .put("attachment_url", attachment)
                .put("voice_duration", req.body.optLong("voiceDuration", 0L))
                .put("created_at", now())
                .put("edited", false)
            messages.add(message)
            ok("item" to messageJson(chat, message))
        },

        // --- calls
        Route("GET", Regex("/api/calls/incoming")) { req ->
            val me = req.email("userEmail")
            val ringing = calls.filter { it.s("callee_email") == me && it.s("state") == "ringing" }.newestFirst("started_at")
            ok("item" to ringing.firstOrNull())
        },
        Route("GET", Regex("/api/calls/history")) { req ->
            val me = req.email("userEmail")
            val limit = req.param("limit").toIntOrNull() ?: 50
            val items = calls.filter { it.s("caller_email") == me || it.s("callee_email") == me }
                .newestFirst("started_at").take(limit).map { call ->
                    val callee = user(call.s("callee_email"))
                    // History reports how far the call got: "accepted" if it was answered, else
                    // "ringing" (missed / no answer), which is what the history list shows.
                    call.copy()
                        .put("state", if (call.s("accepted_at").isNotEmpty()) "accepted" else "ringing")
                        .put("callee_name", callee?.s("username").orEmpty())
                        .put("callee_image", callee?.s("profile_image").orEmpty())
                }
            ok("items" to JSONArray(items))
        },
        Route("POST", Regex("/api/calls/start")) { req ->
            required(req, "chatId", "callerEmail", "calleeEmail")
            val session = JSONObject()
                .put("id", newId("call"))
                .put("chat_id", req.param("chatId"))
                .put("caller_email", req.email("callerEmail"))
                .put("callee_email", req.email("calleeEmail"))
                .put("caller_name", req.param("callerName"))
                .put("caller_image", req.param("callerImage"))
                .put("state", "ringing")
                .put("started_at", now())
                .put("updated_at", now())
            calls.add(session)
            ok("item" to session)
        },
        Route("GET", Regex("/api/calls/([^/]+)")) { req ->
            ok("item" to (calls.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Звонок не найден")))
        },
        Route("POST", Regex("/api/calls/([^/]+)/(accept|end)")) { req ->
            val session = calls.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Звонок не найден")
            if (req.groups[1] == "accept") {
                if (session.s("state") == "ended") throw Fail(409, "Звонок уже завершён")
                session.put("state", "accepted").put("accepted_at", now())
            } else if (session.s("state") != "ended") {
                session.put("state", "ended")
                    .put("ended_at", now())
                    .put("ended_reason", req.param("endedReason").ifBlank { "ended" })
                    .put("ended_by_email", req.email("userEmail"))
            }
            session.put("updated_at", now())
            ok("item" to session)
        },

        // --- support chat
        Route("GET", Regex("/api/support/chat/list")) { req ->
            val email = req.email("email")
            ok("items" to JSONArray(supportMessages.filter { it.s("email") == email }.sortedBy { it.s("created_at") }))
        },
        Route("POST", Regex("/api/support/chat/send")) { req ->
            required(req, "email", "message")
            val email = req.email("email")
            val sender = if (req.param("sender") == "admin") "admin" else "user"
            val text = req.param("message")
            if (sender == "user") {
                val hit = bannedWords.filter { containsWord(text, it.s("word")) }
                    .minByOrNull { if (it.s("action_type") == "ban") 0 else 1 }
                if (hit != null) {
                    val action = if (hit.s("action_type") == "ban") "ban" else "warn"
                    val reason = hit.s("reason")
                    moderationEvents.add(
                        JSONObject()
                            .put("id", newId("mod"))
                            .put("user_email", email)
                            .put("action_type", action)
                            .put("trigger_word", hit.s("word"))
                            .put("matched_message", text)
                            .put("reason_sent_to_user", reason)
                            .put("created_at", now())
                    )
                    val extra = JSONObject().put("actionType", action).put("reason", reason)
                    if (action == "warn") throw Fail(400, "Сообщение нарушает правила чата", extra)
                    user(email)?.put("blocked", true)?.put("blocked_reason", reason)
                    throw Fail(403, "Аккаунт заблокирован", extra)
                }
            } else {
                supportMessages.filter { it.s("email") == email }.forEach { it.put("read", true) }
            }
            val item = JSONObject()
                .put("id", newId("sup"))
                .put("email", email)
                .put("sender", sender)
                .put("message", text)
                .put("topic", req.param("topic"))
                .put("meta_reason", req.param("metaReason"))
                .put("read", sender == "admin")
                .put("created_at", now())
            supportMessages.add(item)
            ok("item" to item)
        },
        Route("GET", Regex("/api/support/chat/conversations")) { req ->
            requireAdmin(req)
            val items = supportMessages.groupBy { it.s("email") }.map { (email, list) ->
                val last = list.maxByOrNull { it.s("created_at") }!!
                JSONObject()
                    .put("email", email)
                    .put("topic", list.lastOrNull { it.s("topic").isNotBlank() }?.s("topic").orEmpty())
                    .put("last_message", last.s("message"))
                    .put("last_message_at", last.s("created_at"))
                    .put("unread_count", list.count { it.s("sender") == "user" && !it.optBoolean("read") })
            }.newestFirst("last_message_at")
            ok("items" to JSONArray(items))
        },

        // --- app update and third-party stand-ins
        Route("GET", Regex("/api/app/update-manifest")) { ok("item" to updateManifest) },
        Route("GET", Regex("/v1/search")) { req ->
            // Tenor v1 answer shape.
            val found = gifs.filter { gifMatches(it, req.param("q")) }.take(req.param("limit").toIntOrNull() ?: 20)
            // Tenor's v1 search needs a key parameter and pages with pos; this reads neither and
            // always answers next "0". Each result carries only a gif url, where Tenor lists
            // several media formats with their sizes and previews.
            Res(200, JSONObject().put("next", "0").put("results", JSONArray(found.map { gif ->
                JSONObject().put("id", gif.s("id")).put("title", gif.s("title"))
                    .put("media", JSONArray().put(JSONObject().put("gif", JSONObject().put("url", gif.s("url")))))
            })))
        },
        Route("GET", Regex("/v1/gifs/search")) { req ->
            // GIPHY answer shape.
            val found = gifs.filter { gifMatches(it, req.param("q")) }.take(req.param("limit").toIntOrNull() ?: 25)
            // GIPHY's search needs an api_key and honours offset; neither is read here. Pagination
            // always reports offset 0 and has no total_count. Images hold only fixed_width with a
            // bare url, where GIPHY returns many renditions with dimensions.
            Res(200, JSONObject()
                .put("data", JSONArray(found.map { gif ->
                    JSONObject().put("id", gif.s("id")).put("title", gif.s("title"))
                        .put("images", JSONObject().put("fixed_width", JSONObject().put("url", gif.s("url"))))
                }))
                .put("pagination", JSONObject().put("count", found.size).put("offset", 0))
                .put("meta", JSONObject().put("status", 200).put("msg", "OK")))
        },
        Route("POST", Regex("/v1_1/([^/]+)/([^/]+)/upload")) { req ->
            // Cloudinary upload API: the "file" part is kept and served from /media/<id>.
            val parts = multipart(req.raw, req.contentType)
            // Cloudinary refuses an upload with neither a signature nor an upload_preset; this
            // accepts any request with a file part and reads only file, folder and public_id. A
            // file given as a remote URL or data URI string is stored as that text, not fetched or
            // decoded. Failures come back as ok:false with a string error, not Cloudinary's error
            // object with a message field.
            val file = parts["file"] ?: throw Fail(400, "Missing required parameter - file")
            val id = newId("m")
            val contentType = file.contentType ?: "application/octet-stream"
            media[id] = Media(file.bytes, contentType)
            val folder = parts["folder"]?.text().orEmpty()
            val publicId = parts["public_id"]?.text()?.ifBlank { null } ?: id
            // For auto, the type comes only from the part's declared Content-Type, whereas
            // Cloudinary inspects the file itself.
            val resourceType = req.groups[1].takeIf { it != "auto" } ?: when {
                contentType.startsWith("image/") -> "image"
                contentType.startsWith("video/") || contentType.startsWith("audio/") -> "video"
                else -> "raw"
            }
            // Cloudinary's answer also carries fields such as version, format, width, height and
            // signature, which are absent here. Without a given public_id, the counter-based media
            // id is used instead of a random one.
            Res(200, JSONObject()
                .put("public_id", if (folder.isBlank()) publicId else "$folder/$publicId")
                .put("secure_url", "$url/media/$id")
                .put("url", "$url/media/$id")
                .put("resource_type", resourceType)
                .put("bytes", file.bytes.size)
                .put("original_filename", file.filename.orEmpty().substringBeforeLast("."))
                .put("created_at", now()))
        },
        Route("GET", Regex("/media/(.+)")) { req ->
            val id = req.groups[0]
            val item = media[id] ?: if (id.startsWith("seed-")) Media(PLACEHOLDER_GIF, "image/gif") else throw Fail(404, "Not found")
            Res(200, null, item.bytes, item.contentType)
        },
        Route("GET", Regex("/test/app-test.apk")) {
            Res(200, null, testApk ?: throw Fail(404, "Not found"), "application/vnd.android.package-archive")
        },

        // --- admin
        Route("GET", Regex("/api/admin/check")) { req ->
            ok("isAdmin" to (user(req.email("userEmail"))?.optBoolean("is_admin", false) ?: false))
        },
        Route("GET", Regex("/api/admin/requests")) { req ->
            requireAdmin(req)
            ok("items" to JSONArray(registrationRequests.newestFirst()))
        },
        Route("POST", Regex("/api/admin/requests/([^/]+)/(approve|reject)")) { req ->
            val admin = requireAdmin(req)
            val item = registrationRequests.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Заявка не найдена")
            val approve = req.groups[1] == "approve"
            item.put("status", if (approve) "approved" else "rejected").put("admin_reply", req.param("reply"))
            if (approve) item.put("code", (100000 + (Math.random() * 900000).toInt()).toString())
            recordAction(
                if (approve) "request_approve" else "request_reject", admin, item.s("user_email"), req.param("reply"),
                if (approve) "Заявка на регистрацию одобрена" else "Заявка на регистрацию отклонена"
            )
            ok("item" to item)
        },
        Route("POST", Regex("/api/admin/users/delete")) { req ->
            val admin = requireAdmin(req)
            val email = req.email("email")
            if (email == PRIMARY_ADMIN) throw Fail(400, "Главного администратора удалить нельзя")
            val user = user(email) ?: throw Fail(404, "Пользователь не найден")
            users.remove(user)
            supportMessages.removeAll { it.s("email") == email }
            recordAction("user_delete", admin, email, "", "Аккаунт удалён")
            ok()
        },
        Route("GET", Regex("/api/admin/action-history")) { req ->
            requireAdmin(req)
            ok("items" to JSONArray(actionHistory.search(req.param("q"), "action_type", "actor_email", "target_email", "summary").newestFirst()))
        },
        Route("GET", Regex("/api/admin/banned-words")) { req ->
            requireAdmin(req)
            ok("items" to JSONArray(bannedWords.newestFirst()))
        },
        Route("POST", Regex("/api/admin/banned-words")) { req ->
            val admin = requireAdmin(req)
            val word = req.param("word").trim()
            val action = req.param("actionType")
            if (word.isEmpty()) throw Fail(400, "Слово не указано")
            if (action != "warn" && action != "ban") throw Fail(400, "Действие должно быть warn или ban")
            if (bannedWords.any { it.s("word").equals(word, ignoreCase = true) }) throw Fail(409, "Это слово уже в списке")
            val item = JSONObject()
                .put("id", newId("w"))
                .put("word", word)
                .put("action_type", action)
                .put("reason", req.param("reason"))
                .put("created_at", now())
            bannedWords.add(item)
            recordAction("moderation_word_add", admin, "", req.param("reason"), "Добавлено слово «$word» ($action)")
            ok("item" to item)
        },
        Route("POST", Regex("/api/admin/banned-words/([^/]+)/delete")) { req ->
            val admin = requireAdmin(req)
            val item = bannedWords.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Слово не найдено")
            bannedWords.remove(item)
            recordAction("moderation_word_delete", admin, "", "", "Удалено слово «${item.s("word")}»")
            ok()
        },
        Route("GET", Regex("/api/admin/moderation-events")) { req ->
            requireAdmin(req)
            val items = moderationEvents.search(req.param("q"), "user_email", "action_type", "trigger_word", "matched_message")
            ok("items" to JSONArray(items.newestFirst()))
        },
        Route("POST", Regex("/api/admin/moderation-events/([^/]+)/delete")) { req ->
            val admin = requireAdmin(req)
            val item = moderationEvents.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Событие не найдено")
            moderationEvents.remove(item)
            recordAction("moderation_event_delete", admin, item.s("user_email"), "", "Удалено событие модерации")
            ok()
        },
        Route("GET", Regex("/api/admin/log-reports")) { req ->
            requireAdmin(req)
            ok("items" to JSONArray(logReports.newestFirst()))
        },
        Route("POST", Regex("/api/admin/log-reports/([^/]+)/status")) { req ->
            val admin = requireAdmin(req)
            val status = req.param("status")
            if (status != "viewed" && status != "archived") throw Fail(400, "Неизвестный статус")
            val item = logReports.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Отчёт не найден")
            item.put("status", status)
            recordAction("log_report_$status", admin, item.s("user_email"), "",
                if (status == "viewed") "Отчёт с логами просмотрен" else "Отчёт с логами перенесён в архив")
            ok("item" to item)
        },
        Route("GET", Regex("/api/admin/password-recovery")) { req ->
            requireAdmin(req)
            ok("items" to JSONArray(passwordRecoveryRequests.newestFirst().map { item ->
                val user = user(item.s("email"))
                item.copy().put("username", user?.s("username").orEmpty()).put("profile_image", user?.s("profile_image").orEmpty())
            }))
        },
        Route("POST", Regex("/api/admin/password-recovery/([^/]+)/(approve|reject)")) { req ->
            val admin = requireAdmin(req)
            val item = passwordRecoveryRequests.find { it.s("id") == req.groups[0] } ?: throw Fail(404, "Запрос не найден")
            val approve = req.groups[1] == "approve"
            item.put("status", if (approve) "approved" else "rejected").put("admin_reply", req.param("reply"))
            recordAction(
                if (approve) "password_recovery_approve" else "password_recovery_reject", admin, item.s("email"), req.param("reply"),
                if (approve) "Восстановление пароля одобрено" else "Восстановление пароля отклонено"
            )
            ok("item" to item)
        },
        Route("GET", Regex("/api/admin/server-status")) { req ->
            requireAdmin(req)
            val pending = registrationRequests.count { it.s("status") == "pending" }
            val unread = supportMessages.count { it.s("sender") == "user" && !it.optBoolean("read") }
            val summary = if (pending == 0 && unread == 0) "Все службы работают"
            else "Все службы работают; ждут ответа: заявки — $pending, обращения — $unread"
            ok("item" to JSONObject()
                .put("api_ok", true)
                .put("push_ok", true)
                .put("pending_requests", pending)
                .put("support_unread", unread)
                .put("health_summary", summary)
                .put("pg_ok", JSONObject.NULL)
                .put("redis_ok", JSONObject.NULL)
                .put("uptime_seconds", (System.currentTimeMillis() - startedAtMs) / 1000)
                .put("last_request_at", lastRequestAt))
        },
        Route("GET", Regex("/api/admin/devices")) { req ->
            requireAdmin(req)
            val items = devices.search(req.param("q"), "user_email", "linked_emails", "manufacturer", "model", "device_token", "android_id_hash")
            ok("items" to JSONArray(items.newestFirst("updated_at")))
        },
        Route("POST", Regex("/api/admin/devices/(block|unban|clear-history)")) { req ->
            val admin = requireAdmin(req)
            val (token, hash) = deviceKeys(req)
            val matching = devices.filter { sameDevice(it, token, hash) }
            if (matching.isEmpty()) throw Fail(404, "Устройство не найдено")
            val target = matching.first().s("user_email")
            when (req.groups[0]) {
                "block" -> {
                    matching.forEach { it.put("device_status", "blocked").put("device_ban_reason", req.param("reason")) }
                    recordAction("device_block", admin, target, req.param("reason"), "Устройство заблокировано")
                }
                "unban" -> {
                    matching.forEach { it.put("device_status", "active").put("device_ban_reason", "") }
                    recordAction("device_unban", admin, target, "", "Устройство разблокировано")
                }
                else -> {
                    devices.removeAll(matching)
                    recordAction("device_clear_history", admin, target, "", "История устройства очищена")
                }
            }
            ok()
        },
        Route("GET", Regex("/api/admin/device-attempts")) { req ->
            requireAdmin(req)
            val items = deviceAttempts.search(req.param("q"), "attempted_email", "attempted_username", "manufacturer", "model", "device_token", "android_id_hash")
            ok("items" to JSONArray(items.newestFirst()))
        },
        Route("POST", Regex("/api/admin/device-attempts/clear")) { req ->
            val admin = requireAdmin(req)
            val (token, hash) = deviceKeys(req)
            val matching = deviceAttempts.filter { sameDevice(it, token, hash) }
            deviceAttempts.removeAll(matching)
            recordAction("device_attempts_clear", admin, matching.firstOrNull()?.s("attempted_email").orEmpty(), "",
                "Попытки входа с устройства очищены: ${matching.size}")
            ok()
        },
        Route("GET", Regex("/api/admin/network-info")) { req ->
            requireAdmin(req)
            val email = req.email("email")
            ok("items" to JSONArray(networkLogs.filter { it.s("user_email") == email }.newestFirst()))
        }
    )

    // ---------------------------------------------------------------- seed and multipart

    private fun load(seed: JSONObject) {
        fun list(name: String): List<JSONObject> {
            val array = seed.optJSONArray(name) ?: return emptyList()
            return (0 until array.length()).map { array.getJSONObject(it) }
        }
        users += list("users")
        list("chats").forEach { chat ->
            val seeded = chat.optJSONArray("messages") ?: JSONArray()
            for (i in 0 until seeded.length()) messages += seeded.getJSONObject(i).put("chat_id", chat.s("id"))
            chat.remove("messages")
            if (chat.optJSONObject("last_read") == null) chat.put("last_read", JSONObject())
            chats += chat
        }
        calls += list("calls")
        registrationRequests += list("registration_requests")
        passwordRecoveryRequests += list("password_recovery_requests")
        devices += list("devices")
        deviceAttempts += list("device_attempts")
        logReports += list("log_reports")
        bannedWords += list("banned_words")
        moderationEvents += list("moderation_events")
        networkLogs += list("network_logs")
        actionHistory += list("action_history")
        supportMessages += list("support_messages")
        gifs += list("gifs")
        updateManifest = seed.optJSONObject("update_manifest") ?: JSONObject()
        testApk = seed.optString("test_apk").ifEmpty { null }?.let { Base64.getDecoder().decode(it) }
    }

    /** Seed strings that start with "/media/" become URLs on this server. */
    private fun absolutize(value: Any): Any = when (value) {
        is JSONObject -> value.apply { keys().asSequence().toList().forEach { put(it, absolutize(get(it))) } }
        is JSONArray -> value.apply { for (i in 0 until length()) put(i, absolutize(get(i))) }
        is String -> if (value.startsWith("/media/")) url + value else value
        else -> value
    }

    class Part(val bytes: ByteArray, val filename: String?, val contentType: String?) {
        fun text(): String = String(bytes, UTF8).trim()
    }

    private fun multipart(raw: ByteArray, contentType: String): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(";").trim().removeSurrounding("\"")
        if (boundary.isEmpty()) throw Fail(400, "Expected multipart/form-data")
        val delimiter = "--$boundary".toByteArray(UTF8)
        val parts = mutableMapOf<String, Part>()
        var pos = indexOf(raw, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size + 2 // skip CRLF after the delimiter
            val next = indexOf(raw, delimiter, start)
            if (next < 0 || start > next) break
            val part = raw.copyOfRange(start, maxOf(start, next - 2)) // drop CRLF before the next delimiter
            val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(UTF8), 0)
            if (headerEnd >= 0) {
                val headers = String(part, 0, headerEnd, UTF8)
                val name = Regex("[; ]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim()
                if (name != null) parts[name] = Part(part.copyOfRange(headerEnd + 4, part.size), filename, type)
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    companion object {
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val PRIMARY_ADMIN = "admin@chat-server.example"
        private const val ONLINE_WINDOW_SECONDS = 5 * 60L
        private val UTF8 = StandardCharsets.UTF_8
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** A 1×1 grey-blue GIF served for the seed's "/media/seed-…" pictures. */
        private val PLACEHOLDER_GIF: ByteArray =
            Base64.getDecoder().decode("R0lGODlhAQABAIAAAGqMrwAAACwAAAAAAQABAAACAkQBADs=")

        /** Starts the server on the loopback address; port 0 picks a free port. */
        @JvmStatic
        fun start(port: Int, seedJson: String): BackendServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = BackendServer(http)
            server.load(server.absolutize(JSONObject(seedJson)) as JSONObject)
            http.createContext("/") { exchange -> server.dispatch(exchange) }
            http.start()
            return server
        }

        /** args: [port, seedFile], defaulting to 8080 and stubs/backend/seed.json. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
            val seedFile = File(args.getOrNull(1) ?: "stubs/backend/seed.json")
            val server = start(port, seedFile.readText(UTF8))
            println("Backend stand-in listening on ${server.url}")
        }
    }
}
