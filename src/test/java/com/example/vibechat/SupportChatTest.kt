/*
 * Tests AdminChatActivity, the support chat, against a freshly seeded BackendServer in both user
 * and admin mode. Each test signs in and builds the activity with an email and an admin-mode flag.
 * It then reads the screen through helpers that list the message bubbles and tell own messages by
 * END gravity, and reads the server's support messages and recorded pushes under its lock. Answers
 * arrive on HTTP threads and the activity polls, so every check waits with the long T timeout. The
 * After step drains calls still in flight.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import backend.BackendServer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** J27-J28: the support chat (AdminChatActivity) in user and admin mode. */
@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
    private lateinit var server: BackendServer
    private val anna = "anna@mail.example"
    private val adminReply = "Проверьте, что приложению разрешены уведомления"

    @Before
    fun setUp() {
        server = TestBackend.restart()
    }

    /** Late answers drawn after a test end break the next one's setup. */
    @After
    fun drain() {
        // Polls the running-call count on the dispatcher of the client ChatHttpClients.newClient()
        // returns; idling the looper afterwards runs the callbacks those calls already posted.
        waitFor(T) { ChatHttpClients.newClient().dispatcher.runningCallsCount() == 0 }
        ShadowLooper.idleMainLooper()
    }

    private fun open(email: String, adminMode: Boolean = false): AdminChatActivity = Robolectric.buildActivity(
        AdminChatActivity::class.java,
        Intent(app, AdminChatActivity::class.java).putExtra(AdminChatActivity.EXTRA_EMAIL, email)
            .putExtra(AdminChatActivity.EXTRA_IS_ADMIN_MODE, adminMode)
    ).setup().get()

    /**
     * Every child of the messages container is cast to TextView, so any other kind of child throws
     * ClassCastException.
     */
    private fun AdminChatActivity.bubbles() =
        findViewById<LinearLayout>(R.id.chat_messages_container).children.map { it as TextView }.toList()

    private fun AdminChatActivity.shows(text: String) = bubbles().any { "${it.text}" == text }

    /**
     * Own messages are laid out with END gravity; first throws if no bubble has that text.
     */
    private fun AdminChatActivity.isSelf(text: String) =
        (bubbles().first { "${it.text}" == text }.layoutParams as LinearLayout.LayoutParams).gravity == Gravity.END

    private fun AdminChatActivity.tv(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AdminChatActivity.send(text: String) {
        findViewById<EditText>(R.id.message_et).setText(text)
        findViewById<TextView>(R.id.send_btn).performClick()
    }

    /**
     * Gives null when the server stored no message with that text, as happens when moderation
     * rejects it.
     */
    private fun sender(text: String) =
        server.read { supportMessages.firstOrNull { it.optString("message") == text }?.optString("sender") }

    private fun pushes() = server.read { pushes.map { it.optString("type") to it.optString("receiverEmail") } }

    @Test
    fun userModePollsEvery3sAndSendNotifiesThePrimaryAdmin() {
        signIn(anna)
        val chat = open(anna)
        // Both opening polls answered, so neither can redraw the old list after the next one.
        waitFor(T) { chat.bubbles().size == 2 && ChatHttpClients.newClient().dispatcher.runningCallsCount() == 0 }
        ShadowLooper.idleMainLooper()
        assertEquals("Напишите администратору", chat.tv(R.id.subtitle_tv))
        assertTrue(chat.isSelf("Не приходят уведомления о звонках"))
        assertFalse(chat.isSelf(adminReply))
        // Adds an admin answer straight into server state, under the same lock that request
        // handlers take, as if an admin had replied.
        server.read {
            supportMessages.add(JSONObject().put("email", anna).put("sender", "admin").put("message", "Ответ")
                .put("created_at", "2026-12-15T10:00:00.000Z"))
        }
        // Moving the main looper clock on by three seconds fires the activity's next poll, which
        // fetches the new answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor(T) { chat.shows("Ответ") }

        chat.send("Где мой звонок?")
        // A user's message triggers exactly one admin_support push to the primary admin, with the
        // user as senderEmail.
        waitFor(T) { chat.shows("Где мой звонок?") && pushes().isNotEmpty() }
        assertEquals("user", sender("Где мой звонок?"))
        assertEquals(listOf("admin_support" to "admin@chat-server.example"), pushes())
        assertEquals(anna, server.read { pushes[0].optString("senderEmail") })
        assertEquals("", chat.tv(R.id.message_et))
    }

    @Test
    fun warnWordWarnsAndBanWordBlocksAndOpensLoginWithContactAdmin() {
        signIn(anna)
        val chat = open(anna)
        // A seeded warn-level word makes the server answer 400 with actionType warn. The app only
        // shows a toast built from the reason: the message is not stored and the session stays.
        chat.send("Сам ты дурак")
        waitFor(T) { ShadowToast.getTextOfLatestToast() == "Предупреждение: Оскорбления запрещены" }
        assertNull(sender("Сам ты дурак"))
        assertEquals(anna, ServerSessionStore.getEmail(app))
        assertFalse(chat.isFinishing)
        assertNull(shadowOf(chat).nextStartedActivity)

        // A ban-level word makes the server block the account and answer 403. The app finishes the
        // chat and opens LoginActivity with the block details, which are also saved in
        // BlockedAccessStore under section account.
        chat.send("Играй в казино")
        waitFor(T) { chat.isFinishing }
        assertEquals("Аккаунт заблокирован: Реклама азартных игр", ShadowToast.getTextOfLatestToast())
        val login = shadowOf(chat).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("extra_show_contact_admin", false))
        assertEquals(anna, login.getStringExtra("extra_blocked_email"))
        assertEquals("Реклама азартных игр", login.getStringExtra("extra_blocked_reason"))
        assertEquals(
            listOf(anna, "Реклама азартных игр", "account"),
            listOf(BlockedAccessStore.getEmail(app), BlockedAccessStore.getReason(app), BlockedAccessStore.getSection(app))
        )
    }

    @Test
    fun adminModeRepliesAsAdminAndLongPressOnTitleDeletesTheAccount() {
        signIn("admin@chat-server.example")
        val chat = open(anna, adminMode = true)
        // In admin mode the roles flip, so the seeded admin reply is the bubble laid out as own.
        waitFor(T) { chat.tv(R.id.title_tv) == "Чат поддержки" && chat.bubbles().size == 2 && chat.isSelf(adminReply) }
        assertEquals("Чат с $anna", chat.tv(R.id.subtitle_tv))
        chat.send("Уже исправили")
        waitFor(T) { chat.shows("Уже исправили") }
        assertEquals("admin", sender("Уже исправили"))
        // Replies sent as admin trigger no push.
        assertEquals(emptyList<Any>(), pushes())

        // The title long press is handled only in admin mode. Confirming the dialog deletes the
        // account, which on the server also removes that user's support messages, and the chat
        // then closes.
        assertTrue(chat.findViewById<TextView>(R.id.title_tv).performLongClick())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(T) { chat.isFinishing }
        assertTrue(server.read { users.none { it.optString("email") == anna } })
        val inbox = Robolectric.buildActivity(AdminSupportInboxActivity::class.java).setup().get()
        // With the deleted account's thread gone, one conversation is left in the inbox.
        waitFor(T) { inbox.findViewById<LinearLayout>(R.id.conversations_container).childCount == 1 }
        assertEquals("sergey@mail.example", inbox.findViewById<TextView>(R.id.conversation_email_tv).text.toString())
    }

    @Test
    fun nonAdminAskingForAdminModeStaysInUserMode() {
        val ivan = "ivan@mail.example"
        signIn(ivan)
        // A non-admin asking for admin mode stays in user mode. The title keeps the user text, the
        // long press is not handled, and messages go out as user and still trigger a push.
        val chat = open(ivan, adminMode = true)
        waitFor(T) { chat.tv(R.id.title_tv) == "Поддержка" }
        assertEquals("Напишите администратору", chat.tv(R.id.subtitle_tv))
        assertFalse(chat.findViewById<TextView>(R.id.title_tv).performLongClick())
        chat.send("Привет")
        waitFor(T) { pushes().isNotEmpty() }
        assertEquals("user", sender("Привет"))
    }
}
