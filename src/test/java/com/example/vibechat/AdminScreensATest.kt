/*
 * Robolectric tests for the admin panel, registration requests, support inbox, password recovery
 * and logs screens, plus a check that every admin screen closes for a non-admin. Each test starts
 * from a freshly restarted backend and an admin sign-in. Small extension helpers resolve ids on
 * activities, dialogs or views, and server.read reads or edits the backend's data. Replies arrive
 * asynchronously, so assertions are preceded by waitFor polls. An after-hook waits for in-flight
 * HTTP calls so late responses do not spill into the next test.
 */
package com.example.vibechat

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import backend.BackendServer
import java.io.PrintStream
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Generous waitFor timeout: the build host is shared. */
private const val T = 30_000L

/** J29-J33: admin panel, registration requests, support inbox, password recovery, logs; the admin gate of every screen. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensATest {
    /**
     * Replaced in every setUp, so one test's edits to backend data never reach the next test.
     */
    private lateinit var server: BackendServer
    private val admin = "admin@chat-server.example"

    @Before
    fun setUp() {
        server = TestBackend.restart()
        signIn(admin)
    }

    /** Late answers drawn after a test end break the next one's setup. */
    @After
    fun drain() {
        // Polls until the shared HTTP dispatcher has no running calls, then runs whatever those
        // replies posted to the main looper.
        waitFor(T) { ChatHttpClients.newClient().dispatcher.runningCallsCount() == 0 }
        ShadowLooper.idleMainLooper()
    }

    private fun <A : Activity> open(cls: Class<A>): A = Robolectric.buildActivity(cls).setup().get()

    /**
     * Resolves an id on an Activity, Dialog or View receiver; any other receiver fails the cast.
     */
    private fun Any.v(id: Int): View = when (this) {
        is Activity -> findViewById(id)
        is Dialog -> findViewById(id)
        else -> (this as View).findViewById(id)
    }

    private fun Any.tv(id: Int) = (v(id) as TextView).text.toString()
    private fun Any.click(id: Int) = v(id).performClick()
    private fun Any.shown(id: Int) = v(id).visibility == View.VISIBLE
    private fun Activity.list(id: Int) = findViewById<ViewGroup>(id).children.toList()
    /**
     * Finds the child of a list container whose email text view reads exactly the given email, or
     * null when no card matches yet.
     */
    private fun Activity.card(list: Int, emailTv: Int, email: String) = list(list).firstOrNull { it.tv(emailTv) == email }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Fills and submits the text-input dialog shown last; an empty string submits an empty reply.
     */
    private fun reply(text: String) = ShadowDialog.getLatestDialog().run {
        (v(R.id.dialog_input_et) as EditText).setText(text)
        click(R.id.dialog_submit_btn)
    }

    /** The next started activity, checked to be an admin-mode AdminChatActivity for [email]. */
    private fun Activity.openedChat(email: String): Intent = shadowOf(this).nextStartedActivity.also {
        assertEquals(AdminChatActivity::class.java.name, it.component?.className)
        assertEquals(email, it.getStringExtra(AdminChatActivity.EXTRA_EMAIL))
        assertTrue(it.getBooleanExtra(AdminChatActivity.EXTRA_IS_ADMIN_MODE, false))
    }

    /**
     * Returns a record's status and admin_reply as a pair; first throws if the id is absent.
     */
    private fun status(list: List<JSONObject>, id: String) = list.first { it.optString("id") == id }.run {
        optString("status") to optString("admin_reply")
    }

    @Test
    fun everyAdminScreenClosesForANonAdminBeforeAnyAdminRequest() {
        signIn("anna@mail.example")
        // Lets the sign-in's own requests finish before output is captured, so they are not
        // counted below.
        waitFor(T) { ChatHttpClients.newClient().dispatcher.runningCallsCount() == 0 }
        val lines = Collections.synchronizedList(mutableListOf<String>())
        val out = System.out
        // Copies println(Any?) output into lines while still printing it; the assertions read the
        // request lines the backend prints.
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: Any?) {
                lines.add("$x")
                super.println(x)
            }
        })
        try {
            listOf(
                AdminRequestsActivity::class.java, AdminSupportInboxActivity::class.java,
                AdminPasswordRecoveryRequestsActivity::class.java, AdminLogsActivity::class.java,
                AdminUsersActivity::class.java, AdminModerationActivity::class.java,
                AdminActionHistoryActivity::class.java, AdminServerStatusActivity::class.java,
                AdminDevicesActivity::class.java, AdminNetworkInfoActivity::class.java,
                AdminDeviceAttemptsActivity::class.java, AdminPanelActivity::class.java
            ).forEach { cls ->
                val screen = open(cls)
                // Each screen must finish by itself, and the loop moves on only after it does.
                waitFor(T) { screen.isFinishing }
            }
        } finally {
            // Restored in finally so that a timeout does not leave System.out redirected for later
            // tests.
            System.setOut(out)
        }
        val requests = lines.filter { it.startsWith("GET ") || it.startsWith("POST ") }
        // Expects at least one successful admin check per screen, twelve in all, and no request of
        // any other kind, so no screen fetches admin data before its gate answers.
        assertTrue(requests.count { it.startsWith("GET /api/admin/check 200") } >= 12)
        assertEquals(emptyList<String>(), requests.filterNot { it.startsWith("GET /api/admin/check ") })
    }

    @Test
    fun panelOpensTheTenScreensAndRechecksOnResume() {
        val controller = Robolectric.buildActivity(AdminPanelActivity::class.java).setup()
        val panel = controller.get()
        // Waits for the admin check to pass, which shows as the entry card plus the signed-in
        // email.
        waitFor(T) { panel.shown(R.id.admin_entry_card) && panel.tv(R.id.admin_email_tv) == admin }
        mapOf(
            R.id.admin_requests_btn to AdminRequestsActivity::class.java,
            R.id.admin_support_btn to AdminSupportInboxActivity::class.java,
            R.id.admin_password_recovery_btn to AdminPasswordRecoveryRequestsActivity::class.java,
            R.id.admin_logs_btn to AdminLogsActivity::class.java,
            R.id.admin_users_btn to AdminUsersActivity::class.java,
            R.id.admin_moderation_btn to AdminModerationActivity::class.java,
            R.id.admin_history_btn to AdminActionHistoryActivity::class.java,
            R.id.admin_server_status_btn to AdminServerStatusActivity::class.java,
            R.id.admin_devices_btn to AdminDevicesActivity::class.java,
            R.id.admin_network_info_btn to AdminNetworkInfoActivity::class.java
        ).forEach { (button, cls) ->
            panel.click(button)
            // Each button's target is read straight after its click, with no wait between them.
            assertEquals(cls.name, shadowOf(panel).nextStartedActivity.component?.className)
        }
        assertFalse(panel.isFinishing)
        // server.read is also used to change backend data; here the signed-in user loses admin
        // rights.
        server.read { users.first { it.optString("email") == admin }.put("is_admin", false) }
        // Pause and resume must trigger a fresh admin check, which now fails and closes the panel.
        controller.pause().resume()
        waitFor(T) { panel.isFinishing }
    }

    @Test
    fun registrationRequestsApproveWithCodeRejectAndDeleteAccount() {
        // Adds a third pending request beside the two the backend seeds.
        server.read {
            registrationRequests.add(JSONObject().put("id", "req-3").put("user_email", "petr@mail.example")
                .put("status", "pending").put("created_at", "2026-12-14T07:00:00.000Z"))
        }
        val screen = open(AdminRequestsActivity::class.java)
        fun card(email: String) = screen.card(R.id.requests_container, R.id.request_email_tv, email)
        waitFor(T) { screen.list(R.id.requests_container).size == 3 }
        val dmitry = card("dmitry@mail.example")!!
        assertEquals("IP: 203.0.113.24, Казань, Россия", dmitry.tv(R.id.request_location_tv))
        // A pending request shows the approve and reject row without the delete button; one that
        // already holds a code shows the reverse.
        assertTrue(dmitry.shown(R.id.request_actions_row) && !dmitry.shown(R.id.request_delete_account_btn))
        val olga = card("olga@mail.example")!!
        assertTrue(olga.tv(R.id.request_code_tv).contains("482913"))
        assertTrue(!olga.shown(R.id.request_actions_row) && olga.shown(R.id.request_delete_account_btn))

        dmitry.click(R.id.request_approve_btn)
        reply("Добро пожаловать")
        // The result dialog with the code chip follows the reply dialog once the approval returns.
        waitFor(T) { ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_code_chip_tv) != null }
        // The backend generates the code, so the code is read from there and compared with the
        // chip and the clipboard.
        val code = server.read { registrationRequests.first { it.optString("id") == "req-1" }.optString("code") }
        assertEquals("approved" to "Добро пожаловать", server.read { status(registrationRequests, "req-1") })
        val result = ShadowDialog.getLatestDialog()
        assertEquals(code, result.tv(R.id.dialog_code_chip_tv))
        result.click(R.id.dialog_copy_btn)
        assertEquals(code, clip())
        result.click(R.id.dialog_open_chat_btn)
        screen.openedChat("dmitry@mail.example")

        // Waits for the reloaded list, in which the approved card no longer offers actions and the
        // added request is drawn.
        waitFor(T) { card("dmitry@mail.example")?.shown(R.id.request_actions_row) == false && card("petr@mail.example") != null }
        card("petr@mail.example")!!.click(R.id.request_reject_btn)
        // An empty reply is accepted and stored as an empty admin_reply.
        reply("")
        waitFor(T) { toast() == "Заявка отклонена" }
        assertEquals("rejected" to "", server.read { status(registrationRequests, "req-3") })

        // Deletion is confirmed through the AlertDialog's positive button; the toast and the
        // user's absence on the backend show it went through.
        card("olga@mail.example")!!.click(R.id.request_delete_account_btn)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(T) { toast() == "Аккаунт удалён" }
        assertTrue(server.read { users.none { it.optString("email") == "olga@mail.example" } })
    }

    @Test
    fun supportInboxListsConversationsAndOpensTheChatInAdminMode() {
        val controller = Robolectric.buildActivity(AdminSupportInboxActivity::class.java).setup()
        val screen = controller.get()
        waitFor(T) { screen.list(R.id.conversations_container).size == 2 }
        // The first two cards in display order; the first carries a topic and an unread count of
        // 1, and the second hides its count.
        val (sergey, anna) = screen.list(R.id.conversations_container)
        assertEquals(
            listOf("sergey@mail.example", "Тема: ban_appeal", "1"),
            listOf(R.id.conversation_email_tv, R.id.conversation_topic_tv, R.id.conversation_unread_tv).map { sergey.tv(it) }
        )
        assertFalse(anna.shown(R.id.conversation_unread_tv))
        sergey.performClick()
        assertEquals("ban_appeal", screen.openedChat("sergey@mail.example").getStringExtra(AdminChatActivity.EXTRA_TOPIC))
        // Back from the chat (answered there) the list is reloaded.
        server.read { supportMessages.forEach { it.put("read", true) } }
        // Runs the full stop-and-restart cycle after the backend has marked every support message
        // read, so the reloaded first card must show no unread badge.
        controller.pause().stop().restart().start().resume()
        waitFor(T) { screen.list(R.id.conversations_container).run { size == 2 && !this[0].shown(R.id.conversation_unread_tv) } }
    }

    @Test
    fun passwordRecoveryApproveAndRejectWithReplyAndOpenChat() {
        // Adds a second pending recovery request so that both approve and reject can be exercised.
        server.read {
            passwordRecoveryRequests.add(JSONObject().put("id", "pr-2").put("email", "olga@mail.example")
                .put("status", "pending").put("created_at", "2026-12-14T06:00:00.000Z"))
        }
        val screen = open(AdminPasswordRecoveryRequestsActivity::class.java)
        fun card(email: String) = screen.card(R.id.requests_container, R.id.request_email_tv, email)
        waitFor(T) { screen.list(R.id.requests_container).size == 2 }
        val ivan = card("ivan@mail.example")!!
        assertEquals("Иван Петров", ivan.tv(R.id.request_name_tv))
        ivan.click(R.id.request_open_chat_btn)
        // A chat opened from a recovery card carries the password_recovery topic.
        assertEquals("password_recovery", screen.openedChat("ivan@mail.example").getStringExtra(AdminChatActivity.EXTRA_TOPIC))

        ivan.click(R.id.request_approve_btn)
        reply("Пароль сброшен")
        // After approval the card is redrawn with the reply shown and the action row hidden.
        waitFor(T) { toast() == "Запрос одобрен" && card("ivan@mail.example")?.shown(R.id.request_reply_tv) == true }
        assertEquals("Ответ: Пароль сброшен", card("ivan@mail.example")!!.tv(R.id.request_reply_tv))
        assertFalse(card("ivan@mail.example")!!.shown(R.id.request_actions_row))
        waitFor(T) { card("olga@mail.example") != null }
        card("olga@mail.example")!!.click(R.id.request_reject_btn)
        reply("Нет данных")
        waitFor(T) { toast() == "Запрос отклонён" }
        // Both decisions and their replies must reach the backend records.
        assertEquals(
            listOf("approved" to "Пароль сброшен", "rejected" to "Нет данных"),
            server.read { listOf(status(passwordRecoveryRequests, "pr-1"), status(passwordRecoveryRequests, "pr-2")) }
        )
    }

    @Test
    fun logsShowThisDeviceAndFilterOpenArchiveServerReports() {
        // Writes a local crash record and a log line, which the screen's device section previews.
        AppLogUtils.saveCrash(app, "IllegalStateException: boom")
        FullLogger.d("AdminTest", "hello log")
        val screen = open(AdminLogsActivity::class.java)
        // Maps the shown report cards to the part of each email before the at sign, in display
        // order.
        val reports = { screen.list(R.id.server_reports_container).map { it.tv(R.id.report_email_tv).substringBefore('@') } }
        waitFor(T) { reports().size == 3 }
        assertEquals("Найден сбой", screen.tv(R.id.crash_state_tv))
        assertTrue(screen.tv(R.id.crash_preview_tv).contains("boom"))
        assertTrue(screen.tv(R.id.log_preview_tv).contains("hello log"))
        assertEquals("Отчётов: 3, новых: 1", screen.tv(R.id.server_state_tv))
        screen.click(R.id.copy_crash_btn)
        assertEquals("IllegalStateException: boom", clip())
        screen.click(R.id.share_logs_btn)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)

        val search = screen.v(R.id.search_et) as EditText
        // Each filter takes effect on click, so the list is read without waiting.
        val shown = listOf(R.id.filter_new_tv, R.id.filter_viewed_tv, R.id.filter_archived_tv, R.id.filter_all_tv).map {
            screen.click(it)
            reports()
        }
        // The new, viewed and archived filters each keep one report; the all filter keeps the
        // three.
        assertEquals(listOf(listOf("anna"), listOf("ivan"), listOf("olga"), listOf("anna", "ivan", "olga")), shown)
        // Search text narrows the list at once; a string that matches nothing leaves the list
        // empty and shows the empty-filter message.
        search.setText("galaxy")
        assertEquals(listOf("ivan"), reports())
        search.setText("zzz")
        assertEquals(emptyList<String>() to "Нет отчётов по фильтру", reports() to screen.tv(R.id.server_reports_empty_tv))
        screen.click(R.id.reset_filters_btn)
        assertEquals(3, reports().size)

        screen.list(R.id.server_reports_container)[0].click(R.id.report_open_btn)
        // Opening a report shows it in a dialog and marks it viewed, which drops the new count
        // from 1 to 0.
        waitFor(T) { ShadowDialog.getLatestDialog() != null && screen.tv(R.id.server_state_tv) == "Отчётов: 3, новых: 0" }
        assertEquals("viewed", server.read { status(logReports, "log-1").first })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("anna@mail.example", dialog.tv(R.id.dialog_title_tv))
        assertTrue(dialog.tv(R.id.dialog_body_tv).contains("SocketTimeoutException"))
        dialog.click(R.id.dialog_save_btn)
        val save = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        // The suggested file name is built from the report's email, with the at sign turned into
        // an underscore.
        assertEquals("vibechat_log_anna_mail.example.txt", save.getStringExtra(Intent.EXTRA_TITLE))
        dialog.click(R.id.dialog_share_btn)
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Sharing wraps an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)

        // Archiving the second card is confirmed by a toast and stored as archived on the backend.
        screen.list(R.id.server_reports_container)[1].click(R.id.report_archive_btn)
        waitFor(T) { toast() == "Отчёт в архиве" }
        assertEquals("archived", server.read { status(logReports, "log-2").first })
    }
}
