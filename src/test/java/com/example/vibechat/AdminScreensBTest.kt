/*
 * Robolectric tests for the users, moderation, action history, server status, devices, device
 * attempts and network info admin screens. Each test runs against a freshly restarted backend with
 * an admin signed in. Views are found by id or by text: texts flattens a view tree into one
 * string, and card picks the first child of a container whose flattened text contains a given
 * piece. Backend data is seeded, changed and checked through db, and asynchronous screen updates
 * are awaited with waitFor before asserting. Confirmation dialogs are driven through confirm, and
 * the single-field edit dialog through dialogSave.
 */
package com.example.vibechat

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J34-J40: users, moderation, action history, server status, devices, device attempts, network info. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensBTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.restart()
        signIn("admin@chat-server.example", "Администратор")
    }

    /**
     * Builds the activity with an explicit intent, by default one that only names the class, and
     * runs it through setup.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent(app, c)): T = Robolectric.buildActivity(c, i).setup().get()
    private fun Activity.tv(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.box(id: Int) = findViewById<ViewGroup>(id)
    /**
     * Depth-first join of every descendant's text with a bar as separator; views that are not
     * TextViews add an empty piece.
     */
    private fun View.texts(): String =
        if (this is ViewGroup) (0 until childCount).joinToString("|") { getChildAt(it).texts() } else (this as? TextView)?.text?.toString().orEmpty()
    /**
     * Returns the first direct child whose flattened text contains s and throws when none does, so
     * it is called only once the list has loaded.
     */
    private fun ViewGroup.card(s: String): View = (0 until childCount).map { getChildAt(it) }.first { s in it.texts() }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Presses the positive button of the last AlertDialog shown.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * Types into the last dialog's edit field and presses save; the tests use it for both word
     * prompts and block-reason prompts.
     */
    private fun dialogSave(text: String) = ShadowDialog.getLatestDialog().run {
        findViewById<EditText>(R.id.profile_edit_input).setText(text)
        findViewById<View>(R.id.profile_edit_save_btn).performClick()
    }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun <T> db(block: BackendServer.() -> T): T = server.read(block)
    private fun row(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    /**
     * Lowercase hex SHA-256 of the string's UTF-8 bytes, matching the hash the devices screen is
     * expected to display.
     */
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun nonAdminIsClosedByEveryScreen() {
        signIn("anna@mail.example")
        // Every screen must finish on its own for a non-admin session; waitFor here uses its
        // default timeout.
        listOf(AdminUsersActivity::class.java, AdminModerationActivity::class.java, AdminActionHistoryActivity::class.java,
            AdminServerStatusActivity::class.java, AdminDevicesActivity::class.java, AdminDeviceAttemptsActivity::class.java,
            AdminNetworkInfoActivity::class.java).forEach { c -> open(c).let { a -> waitFor { a.isFinishing } } }
    }

    @Test
    fun j34UsersSearchProfileChatDelete() {
        val a = open(AdminUsersActivity::class.java)
        // Clicks are sent only once a listener is attached; before that a click would do nothing.
        waitFor { a.findViewById<View>(R.id.search_btn).hasOnClickListeners() }
        a.type(R.id.search_et, "mail.example"); a.click(R.id.search_btn)
        // Four seeded users match this search.
        waitFor { a.tv(R.id.state_tv) == "Найдено: 4" }
        val list = a.box(R.id.users_container)
        val anna = list.card("anna@mail.example")
        assertTrue("Анна Смирнова" in anna.texts())
        anna.click(R.id.user_profile_btn)
        // The profile button starts UserProfileActivity with the user's image URL and its update
        // time as extras.
        val profile = shadowOf(a).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component?.className)
        assertEquals(1765789200000L, profile.getLongExtra("profileImageUpdatedAt", 0))
        assertTrue(profile.getStringExtra("profileImage")!!.endsWith("/media/seed-anna.jpg"))
        val p = open(UserProfileActivity::class.java, profile)
        assertEquals("Анна Смирнова", p.tv(R.id.profile_name_tv))
        assertEquals("anna@mail.example", p.tv(R.id.profile_email_tv))
        // With only an email extra, the profile falls back to the part of the email before the at
        // sign as the name.
        val noName = open(UserProfileActivity::class.java, Intent(app, UserProfileActivity::class.java).putExtra("userEmail", "x@y.z"))
        assertEquals("x", noName.tv(R.id.profile_name_tv))

        anna.click(R.id.user_chat_btn)
        // The chat starts only after the backend answers, unlike the profile, so the started
        // intent is awaited.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // The chat id is taken from the backend chat whose members include both the admin and the
        // user.
        val id = db { chats.first { it.getJSONArray("members").toString().let { m -> "admin@" in m && "anna@" in m } }.getString("id") }
        assertEquals(id, chat.getStringExtra("chatId"))
        assertEquals("anna@mail.example", chat.getStringExtra("chatEmail"))

        list.card("ivan@mail.example").click(R.id.user_delete_btn)
        // The user still exists while the confirmation dialog is open; only confirm triggers the
        // delete.
        assertTrue(db { users.any { it.getString("email") == "ivan@mail.example" } })
        confirm()
        waitFor { a.tv(R.id.state_tv) == "Найдено: 3" }
        assertFalse(db { users.any { it.getString("email") == "ivan@mail.example" } })
        assertEquals("Аккаунт удалён", toast())

        // The primary admin's card (seen by a second admin) offers no delete.
        db { users.add(row("email" to "admin2@chat-server.example", "username" to "Второй", "is_admin" to true)) }
        // signIn switches the session in place, so the screen that is already open now searches as
        // the second admin.
        signIn("admin2@chat-server.example")
        a.type(R.id.search_et, "chat-server"); a.click(R.id.search_btn)
        waitFor { a.tv(R.id.state_tv) == "Найдено: 1" }
        assertEquals(View.GONE, list.card("admin@chat-server.example").findViewById<View>(R.id.user_delete_btn).visibility)

        // A field cleared before the search answers keeps the idle screen: the late reply is dropped.
        a.type(R.id.search_et, "mail.example"); a.click(R.id.search_btn); a.type(R.id.search_et, ""); a.click(R.id.search_btn)
        // Both searches must have finished before the list is checked, so the dropped reply has
        // had its chance to draw.
        waitFor { ChatHttpClients.newClient().dispatcher.runningCallsCount() == 0 }
        waitFor { true }
        assertEquals(0, list.childCount)
    }

    @Test
    fun j35ModerationWordsEventsCounters() {
        val a = open(AdminModerationActivity::class.java)
        // Waits for the first load, where the seeded counters show one event and two words, one of
        // each action type.
        waitFor { a.tv(R.id.header_events_tv) == "События: 1" && a.tv(R.id.header_words_tv) == "Слова: 2" }
        assertEquals("Предупр.: 1", a.tv(R.id.header_warn_tv)); assertEquals("Бан: 1", a.tv(R.id.header_ban_tv))
        // A blank word is rejected on the client with a toast, and the dialog stays open for
        // another try.
        a.click(R.id.add_warn_word_btn); dialogSave("  ")
        assertEquals("Введите слово", toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The same dialog is reused: the valid word is saved and the word count rises to 3.
        dialogSave("балбес")
        waitFor { a.tv(R.id.header_words_tv) == "Слова: 3" }
        a.click(R.id.add_ban_word_btn); dialogSave("лохотрон")
        waitFor { a.tv(R.id.header_ban_tv) == "Бан: 2" }
        // Each added word is stored with the action type of the button that opened its dialog.
        val words = db { bannedWords.associate { it.getString("word") to it.getString("action_type") } }
        assertEquals("warn", words["балбес"]); assertEquals("ban", words["лохотрон"])
        assertEquals("Предупр.: 2", a.tv(R.id.header_warn_tv))

        a.box(R.id.words_container).card("дурак").click(R.id.word_delete_btn)
        // Two seeded and two added words; nothing is removed until the dialog is confirmed.
        assertEquals(4, db { bannedWords.size })
        confirm()
        waitFor { a.tv(R.id.header_words_tv) == "Слова: 3" && "дурак" !in a.box(R.id.words_container).texts() }
        assertFalse(db { bannedWords.any { it.getString("word") == "дурак" } })

        // A search with no match empties the list and shows the query in the empty message.
        a.type(R.id.events_search_et, "казино"); a.click(R.id.events_search_btn)
        waitFor { a.tv(R.id.header_events_tv) == "События: 0" }
        assertTrue("Нет событий по «казино»" in a.box(R.id.events_container).texts())
        a.type(R.id.events_search_et, "Сам ты"); a.click(R.id.events_search_btn)
        waitFor { a.tv(R.id.header_events_tv) == "События: 1" }
        // Event deletion is not confirmed through a dialog; the removal shows in the counter and
        // on the backend.
        a.box(R.id.events_container).card("ivan@mail.example").click(R.id.event_delete_btn)
        waitFor { a.tv(R.id.header_events_tv) == "События: 0" }
        assertTrue(db { moderationEvents.isEmpty() })
    }

    @Test
    fun j36ActionHistorySearchFilterCountsReset() {
        db {
            // Adds eight entries of different types to the one seeded entry, giving nine.
            listOf("request_approve", "request_reject", "moderation_word_add", "moderation_event_delete", "user_delete",
                "log_report_viewed", "password_recovery_approve", "device_unban").forEachIndexed { i, t ->
                actionHistory.add(row("id" to "a$i", "action_type" to t, "actor_email" to "admin@chat-server.example",
                    "target_email" to "olga@mail.example", "summary" to "s$i", "created_at" to "2026-12-1${i}T10:00:00.000Z"))
            }
        }
        val a = open(AdminActionHistoryActivity::class.java)
        waitFor { a.tv(R.id.state_tv) == "Действий: 9" }
        assertEquals(9, a.box(R.id.history_container).childCount)
        // Each category gathers its own action types: for example, requests takes request_approve
        // and request_reject, and devices takes device_unban plus the seeded entry.
        val counts = listOf(R.id.filter_all_tv to "Все (9)", R.id.filter_requests_tv to "Заявки (2)", R.id.filter_users_tv to "Пользователи (1)",
            R.id.filter_devices_tv to "Устройства (2)", R.id.filter_logs_tv to "Логи (1)", R.id.filter_moderation_tv to "Модерация (2)",
            R.id.filter_password_tv to "Пароли (1)")
        counts.forEach { (id, text) -> assertEquals(text, a.tv(id)) }
        a.type(R.id.search_et, "sergey"); a.click(R.id.search_btn)
        waitFor { a.tv(R.id.state_tv) == "Действий: 1" }
        // The single search hit is the seeded entry, shown with its DEVICE_BLOCK type.
        assertTrue("DEVICE_BLOCK" in a.box(R.id.history_container).texts())
        // Choosing a category clears the search box and reloads; the counts then follow the loaded
        // list, so categories outside it read 0.
        a.click(R.id.filter_moderation_tv)
        waitFor { a.tv(R.id.state_tv) == "Действий: 2" }
        assertEquals("", a.tv(R.id.search_et))
        assertEquals("Модерация (2)", a.tv(R.id.filter_moderation_tv)); assertEquals("Заявки (0)", a.tv(R.id.filter_requests_tv))
        // Reset reloads everything and restores the full counts.
        a.click(R.id.reset_filters_btn)
        waitFor { a.tv(R.id.state_tv) == "Действий: 9" }
        counts.forEach { (id, text) -> assertEquals(text, a.tv(id)) }
    }

    /**
     * Rewrites the backend's private start time through reflection so the reported uptime equals s
     * seconds.
     */
    private fun startedSecondsAgo(s: Long) = BackendServer::class.java.getDeclaredField("startedAtMs")
        .apply { isAccessible = true }.setLong(server, System.currentTimeMillis() - s * 1000)

    @Test
    fun j37ServerStatusFieldsUptimeBars() {
        // 3_690 s is 1 h 1 min 30 s, and the screen drops the seconds.
        startedSecondsAgo(3_690)
        val a = open(AdminServerStatusActivity::class.java)
        waitFor { a.tv(R.id.state_tv) == "Сервер отвечает" }
        assertEquals("API: в норме", a.tv(R.id.api_value_tv)); assertEquals("Push: в норме", a.tv(R.id.push_value_tv))
        assertEquals("Заявки в ожидании: 1", a.tv(R.id.pending_value_tv))
        assertEquals("Непрочитанные в поддержке: 1", a.tv(R.id.support_value_tv))
        assertEquals("Состояние: Все службы работают; ждут ответа: заявки — 1, обращения — 1", a.tv(R.id.health_value_tv))
        assertEquals("PostgreSQL: неизвестно", a.tv(R.id.pg_value_tv)); assertEquals("Redis: неизвестно", a.tv(R.id.redis_value_tv))
        assertEquals("Время работы: 1 ч 1 мин", a.tv(R.id.uptime_value_tv))
        assertTrue(a.tv(R.id.last_request_value_tv).matches(Regex("Последний запрос: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        // One pending request gives the pending bar a progress of 1.
        assertEquals(1, a.findViewById<ProgressBar>(R.id.pending_bar).progress)

        // 93_790 s is 1 d 2 h 3 min 10 s, and 150 more pending rows make 151.
        startedSecondsAgo(93_790)
        db { repeat(150) { registrationRequests.add(row("id" to "r$it", "status" to "pending")) } }
        a.click(R.id.refresh_btn)
        waitFor { a.tv(R.id.pending_value_tv) == "Заявки в ожидании: 151" }
        assertEquals("Время работы: 1 д 2 ч 3 мин", a.tv(R.id.uptime_value_tv))
        // With 151 pending requests the bar reads 100, while the support bar stays at 1.
        assertEquals(100, a.findViewById<ProgressBar>(R.id.pending_bar).progress)
        assertEquals(1, a.findViewById<ProgressBar>(R.id.support_bar).progress)

        // With the backend stopped, refresh fails and every field falls back to its placeholder,
        // with the bars at 0.
        TestBackend.stop()
        a.click(R.id.refresh_btn)
        waitFor { a.tv(R.id.state_tv) == "Ошибка" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.error_tv).visibility)
        assertEquals("Время работы: —", a.tv(R.id.uptime_value_tv)); assertEquals("API: неизвестно", a.tv(R.id.api_value_tv))
        assertEquals("—", a.tv(R.id.pending_value_tv))
        assertEquals(0, a.findViewById<ProgressBar>(R.id.pending_bar).progress)
    }

    @Test
    fun j38ThisDeviceFingerprintBanCheckAndCopy() {
        // ANDROID_ID is set so the screen's hash can be predicted; the seeded device row has an
        // empty token, so the block must be found through this hash.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val hash = sha256("a1b2c3")
        db { devices.add(row("user_email" to "admin@chat-server.example", "device_status" to "blocked",
            "device_ban_reason" to "Проверка", "device_token" to "", "android_id_hash" to hash)) }
        val a = open(AdminDevicesActivity::class.java)
        waitFor { a.tv(R.id.block_state_tv) == "Заблокировано" }
        assertEquals("Причина: Проверка", a.tv(R.id.block_hint_tv))
        val token = a.tv(R.id.device_token_value_tv)
        // The device token is a 36-character string of hex digits and dashes.
        assertTrue(token.matches(Regex("[0-9a-f-]{36}")))
        assertEquals(hash, a.tv(R.id.android_hash_value_tv))
        assertTrue(a.tv(R.id.device_summary_tv).endsWith("Android ${android.os.Build.VERSION.RELEASE}"))
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, a.tv(R.id.app_version_value_tv))
        val clip = app.getSystemService(ClipboardManager::class.java)
        a.click(R.id.copy_token_btn)
        assertEquals(token, clip.primaryClip!!.getItemAt(0).text.toString()); assertEquals("Скопировано", toast())
        a.click(R.id.copy_android_hash_btn)
        assertEquals(hash, clip.primaryClip!!.getItemAt(0).text.toString())

        // Unblocks the row on the backend and clears ANDROID_ID before refreshing.
        db { devices.last().put("device_status", "active") }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        a.click(R.id.refresh_btn)
        waitFor { a.tv(R.id.block_state_tv) == "Не заблокировано" }
        // The token survives the refresh unchanged.
        assertEquals(token, a.tv(R.id.device_token_value_tv))
        a.click(R.id.copy_android_hash_btn)
        // Without ANDROID_ID there is no hash, so the copy button reports that instead of copying.
        assertEquals("Нечего копировать", toast())
    }

    @Test
    fun j38ServerDevicesSearchBlockUnbanClearAttempts() {
        val a = open(AdminDevicesActivity::class.java)
        // Two seeded devices, one of them blocked.
        waitFor { a.tv(R.id.server_state_tv) == "Устройств: 2, заблокировано: 1" }
        val list = a.box(R.id.server_devices_container)
        a.type(R.id.server_search_et, "redmi"); a.click(R.id.server_search_btn)
        waitFor { list.childCount == 1 && "sergey@" in list.texts() }
        val sergey = list.getChildAt(0)
        assertTrue("Причина: Массовая рассылка рекламы" in sergey.texts())
        assertEquals("Разблокировать", sergey.findViewById<TextView>(R.id.device_toggle_btn).text)
        // Unblocking happens at once with no reason dialog; the counter covers only the filtered
        // list, hence one device.
        sergey.click(R.id.device_toggle_btn)
        waitFor { a.tv(R.id.server_state_tv) == "Устройств: 1, заблокировано: 0" }
        fun status(tok: String) = db { devices.firstOrNull { it.getString("device_token") == tok }?.optString("device_status") }
        assertEquals("active", status("tok-sergey-redmi"))

        // A blank search brings back all devices.
        a.type(R.id.server_search_et, " "); a.click(R.id.server_search_btn)
        waitFor { list.childCount == 2 }
        list.card("anna@mail.example").click(R.id.device_toggle_btn)
        // Blocking asks for a reason, and the padding around it is stripped before it is stored.
        dialogSave("  Спам  ")
        waitFor { a.tv(R.id.server_state_tv) == "Устройств: 2, заблокировано: 1" }
        assertEquals("blocked", status("tok-anna-pixel"))
        assertEquals("Спам", db { devices.first { it.getString("device_token") == "tok-anna-pixel" }.getString("device_ban_reason") })

        // Clearing removes the device record from the backend, so status returns null.
        list.card("anna@mail.example").click(R.id.device_clear_btn)
        waitFor { a.tv(R.id.server_state_tv) == "Устройств: 1, заблокировано: 0" }
        assertEquals(null, status("tok-anna-pixel"))
        assertEquals("История устройства очищена", toast())

        // The attempts button opens the device attempts screen.
        a.click(R.id.open_attempts_btn)
        assertEquals(AdminDeviceAttemptsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun j39DeviceAttemptsListSearchClear() {
        // Adds one attempt beside the seeded one, with only a username and a token.
        db { deviceAttempts.add(row("id" to "att-2", "attempted_username" to "Гость", "device_token" to "tok-x", "created_at" to "2026-12-12T08:00:00.000Z")) }
        val a = open(AdminDeviceAttemptsActivity::class.java)
        waitFor { a.tv(R.id.state_tv) == "Попыток: 2" }
        val list = a.box(R.id.attempts_container)
        val spam = list.card("spam2@mail.example").texts()
        // The seeded attempt's card shows the block reason and the token of the device it came
        // from.
        assertTrue("Причина: Массовая рассылка рекламы" in spam && "Токен: tok-sergey-redmi" in spam)
        assertTrue("Гость" in list.texts())
        a.type(R.id.search_et, "nobody"); a.click(R.id.search_btn)
        waitFor { a.tv(R.id.state_tv) == "Попыток нет" }
        // This search matches only the seeded attempt.
        a.type(R.id.search_et, "xiaomi"); a.click(R.id.search_btn)
        waitFor { a.tv(R.id.state_tv) == "Попыток: 1" }
        list.getChildAt(0).click(R.id.attempt_clear_btn)
        // Clearing needs confirmation and removes only the matched attempt; the added one stays.
        confirm()
        waitFor { a.tv(R.id.state_tv) == "Попыток нет" }
        assertEquals(listOf("att-2"), db { deviceAttempts.map { it.getString("id") } })
        assertEquals("Попытки очищены", toast())
    }

    @Test
    fun j40NetworkInfoByEmailAndBlankRefused() {
        val a = open(AdminNetworkInfoActivity::class.java)
        waitFor { a.findViewById<View>(R.id.search_btn).hasOnClickListeners() }
        val box = a.findViewById<View>(R.id.network_info_container)
        // A blank email is refused on the client: a toast appears at once and the info box stays
        // hidden.
        a.type(R.id.email_input, "   "); a.click(R.id.search_btn)
        assertEquals("Введите email", toast())
        assertEquals(View.GONE, box.visibility)
        // Padding is trimmed but case is kept in the echoed email, and the lookup still finds the
        // seeded user's two network snapshots.
        a.type(R.id.email_input, " Anna@Mail.example "); a.click(R.id.search_btn)
        waitFor { box.visibility == View.VISIBLE }
        val text = a.tv(R.id.network_info_text)
        listOf("Email: Anna@Mail.example", "IP: 203.0.113.50", "VPN: ❌ Не обнаружен", "Тип: WIFI", "Интерфейсы: wlan0",
            "DNS: 192.0.2.53", "IP: 198.51.100.200", "VPN: ✅ Обнаружен", "Провайдер: WireGuard",
            "Интерфейсы: rmnet0, tun0", "DNS: 198.51.100.53, 192.0.2.54").forEach { assertTrue(it, it in text) }
        // The first snapshot's block must come before the second's.
        assertTrue(text.indexOf("203.0.113.50") < text.indexOf("198.51.100.200"))
        assertTrue(Regex("📅 15\\.12\\.2026 \\d\\d:\\d\\d").containsMatchIn(text))
        a.type(R.id.email_input, "olga@mail.example"); a.click(R.id.search_btn)
        // A user without snapshots gets a one-line no-data message instead of the list.
        waitFor { a.tv(R.id.network_info_text) == "Нет данных для olga@mail.example" }
    }
}
