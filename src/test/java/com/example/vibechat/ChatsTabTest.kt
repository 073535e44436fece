/*
 * Drives MainActivity's chats tab under Robolectric. Before each test the backend is restarted,
 * the cache is cleared and anna is signed in. Helpers read the list by laying out the RecyclerView
 * at a fixed size, then take names, the offline status text and the archive toggle label from its
 * rows. Server data is changed through server.read, and idleFor on the main looper advances the
 * clock so the periodic refresh runs. The tests cover caching and refresh, normalised search,
 * pin/archive/delete from the long-press dialog, ChatStateStore's rule for deleted chats, the
 * contact-admin link and opening a chat.
 */
package com.example.vibechat

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.example.vibechat.cache.CacheManager
import com.example.vibechat.cache.ChatsCacheHelper.formatMillisToIso
import com.example.vibechat.cache.ChatsCacheHelper.parseDateToMillis
import com.example.vibechat.chats.ChatStateStore
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J4-J8: the chats tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ChatsTabTest {
    /**
     * anna is the signed-in email, while ivan and olga are row titles as the list shows them. The
     * tests use them for the server chats chat-1 and chat-2.
     */
    private val anna = "anna@mail.example"
    private val ivan = "Иван Петров"
    private val olga = "Ольга Кузнецова"
    private lateinit var server: BackendServer
    private lateinit var main: ActivityController<MainActivity>
    /**
     * a is read from main on every use, so after a second start call it names the new activity,
     * not the destroyed one.
     */
    private val a get() = main.get()

    @Before
    fun setUp() {
        // The backend restart comes before the cache clear and the sign-in, so every test starts
        // with no cached chats and anna's session.
        server = TestBackend.restart()
        runBlocking { CacheManager.clearAllCache(app) }
        signIn(anna, "Анна Смирнова")
    }

    /**
     * With loaded true, start waits until both server chats are shown with ivan first. With false
     * it returns at once, for tests where the backend is stopped or the rows are not needed.
     */
    private fun start(loaded: Boolean = true) {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (loaded) waitFor { names() == listOf(ivan, olga) }
    }

    private fun rows(): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.chats_rv)
        // The list is measured and laid out by hand at 1080 by 4000 pixels so the adapter binds
        // its rows as children; with no layout, children would hold no rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv.children.toList()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun names() = rows().map { it.text(R.id.chat_name_tv) }
    private fun row(name: String) = rows().first { it.text(R.id.chat_name_tv) == name }
    /**
     * Returns null while the offline indicator is hidden, and its status text otherwise, so tests
     * can tell "hidden" apart from either label.
     */
    private fun status() = a.findViewById<View>(R.id.offline_indicator).takeIf { it.visibility == View.VISIBLE }?.text(R.id.status_text_tv)
    /**
     * The text is read after the click, so the returned label describes the state the toggle has
     * just switched to.
     */
    private fun toggle() = a.findViewById<TextView>(R.id.archived_toggle_tv).apply { performClick() }.text.toString()
    /**
     * Moves the main looper's clock forward four seconds, enough for the list's four-second
     * refresh to fire once.
     */
    private fun fourSeconds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    /**
     * The id is built from chatId, so each chat gets one such message, sent from ivan's email with
     * a fixed created_at. A chat that gets it moves up the list or, in j6, comes back after being
     * deleted.
     */
    private fun addMessage(chatId: String, text: String) = server.read {
        messages.add(JSONObject().put("id", "t-$chatId").put("chat_id", chatId).put("owner_email", "ivan@mail.example")
            .put("text", text).put("message_type", "TEXT").put("created_at", "2026-12-20T10:00:00.000Z"))
    }

    /** Long-presses a row, picks [item] in ChatsAdapter's dialog and returns the dialog's items. */
    private fun longPress(name: String, item: Int): List<String> {
        row(name).performLongClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The labels are collected before the click, so the caller gets the menu as it was
        // offered, not whatever the click leaves behind.
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(null, item, 0)
        return items
    }

    @Test
    fun j4ServerListIsCachedShownFirstKeptOfflineAndRefreshedEveryFourSeconds() {
        start()
        // The test waits until CacheManager holds both chats in server order before destroying the
        // activity; the cache is what the offline run must show.
        waitFor { runBlocking { CacheManager.getCachedChats(app) }.map { it.chatId } == listOf("chat-1", "chat-2") }
        // The first activity is torn down fully so the next start builds a fresh one that has only
        // the cache to read from.
        main.pause().stop().destroy()

        TestBackend.stop()
        start(loaded = false)
        // With the backend stopped, start does not wait for rows. The "Нет соединения" status
        // shows that the fetch failed, yet both cached chats are still listed.
        waitFor { status() == "Нет соединения" }
        assertEquals(listOf(ivan, olga), names())

        // After the restart, addMessage gives olga's chat a new last message. The next four-second
        // refresh moves it above ivan's chat, and the indicator switches to "В сети".
        server = TestBackend.restart()
        addMessage("chat-2", "Новое")
        fourSeconds()
        waitFor { names() == listOf(olga, ivan) }
        assertEquals("Новое", rows()[0].text(R.id.last_message_tv))
        assertEquals("В сети", status())
    }

    @Test
    fun j5SearchMatchesNormalisedNames() {
        start()
        val search = a.findViewById<EditText>(R.id.chats_search_et)
        // Leading, trailing and repeated spaces and letter case are ignored, so this input matches
        // only olga's full name.
        search.setText("  ОЛЬГА   кузнецова ")
        // There is no waitFor here, so filtering happens at once on setText, and clearing the text
        // restores the full list in its first order.
        assertEquals(listOf(olga), names())
        search.setText("иван")
        assertEquals(listOf(ivan), names())
        search.setText("")
        assertEquals(listOf(ivan, olga), names())
    }

    @Test
    fun j6PinArchiveDeleteSurviveANewFragmentAndANewerMessageBringsTheChatBack() {
        start()
        // Item 0 on an unpinned row pins it, moving olga above ivan.
        longPress(olga, 0)
        assertEquals(listOf(olga, ivan), names())
        // Item 2 deletes ivan's chat. Item 1 on olga then archives her, which leaves the main list
        // empty.
        longPress(ivan, 2)
        assertEquals(listOf(olga), names())
        longPress(olga, 1)
        assertEquals(emptyList<String>(), names())
        // The toggle's label carries the archived count, and in archive view only olga is listed.
        assertEquals("Скрыть архив (1)", toggle())
        assertEquals(listOf(olga), names())

        // Clicking the chats tab puts a new fragment instance in the container. The wait checks
        // both that the fragment changed and that the toggle is back to "Архив (1)".
        val old = a.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        a.findViewById<View>(R.id.main_nav_chats_tv).performClick()
        waitFor { a.supportFragmentManager.findFragmentById(R.id.main_fragment_container) !== old && a.findViewById<TextView>(R.id.archived_toggle_tv).text == "Архив (1)" }
        // In the new fragment the pin, archive and delete states are still kept, and archive view
        // is closed.
        assertEquals(emptyList<String>(), names())

        // A message newer than the deletion brings ivan's chat back after one refresh, while olga
        // stays archived.
        addMessage("chat-1", "Снова")
        fourSeconds()
        waitFor { names() == listOf(ivan) }
        toggle()
        // The first menu item on olga is "Открепить", so her pin survived archiving. Item 1 then
        // unarchives her, the count drops to 0 and she is listed above ivan.
        assertEquals("Открепить", longPress(olga, 1)[0])
        assertEquals("Архив (0)", toggle())
        assertEquals(listOf(olga, ivan), names())
    }

    @Test
    fun deletedChatHiddenUntilANewerMessagePerOwnerAndCachedDatesRoundTrip() {
        val d = "2026-12-14T18:10:00.000Z"
        val newer = "2026-12-14T18:10:00.001Z"
        // hidden asks whether the server chat "c", whose last message has the given date, stays
        // hidden for owner.
        fun hidden(date: String, owner: String = anna) = ChatStateStore.shouldHideDeletedServerChat(app, owner, "c", date)
        // Nothing has been marked yet, so the chat is shown.
        assertFalse(hidden(d))
        ChatStateStore.markDeleted(app, anna, "c", d)
        // After markDeleted at d, the chat stays hidden for that same date, for an earlier one and
        // for a date that does not parse.
        assertTrue(hidden(d) && hidden("2026-12-14T18:09:59.999Z") && hidden("bad"))
        // A message one millisecond newer shows the chat again, and the mark applies to anna only,
        // not to ivan.
        assertFalse(hidden(newer) || hidden(d, "ivan@mail.example"))
        // The cache stores millis and gives back another ISO form of the same instant.
        val ms = parseDateToMillis(d)
        // Formatting millis and parsing them back gives the same millis.
        assertEquals(ms, parseDateToMillis(formatMillisToIso(ms)))
        // The reformatted string still counts as hidden, so dates are compared as instants, not as
        // text.
        assertTrue(hidden(formatMillisToIso(ms)))
        // An unparseable date is read as a time within one minute of now.
        assertTrue(abs(parseDateToMillis("bad") - System.currentTimeMillis()) < 60_000)

        // Reconciling with the same date keeps anna's mark, and reconciling for ivan with a newer
        // date does not touch it.
        ChatStateStore.reconcileDeletedServerChat(app, anna, "c", d)
        ChatStateStore.reconcileDeletedServerChat(app, "ivan@mail.example", "c", newer)
        assertTrue(hidden(d))
        // Reconciling anna's chat with a newer date clears her mark, so even date d is shown
        // again.
        ChatStateStore.reconcileDeletedServerChat(app, anna, "c", newer)
        assertFalse(hidden(d))
    }

    @Test
    fun j7ContactAdminOpensTheGeneralSupportChatForTheSessionEmail() {
        // The rows are not needed here, so start does not wait for them.
        start(loaded = false)
        // With a session, the link opens AdminChatActivity with the session email and the
        // "general" topic.
        a.findViewById<View>(R.id.contact_admin_tv).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(AdminChatActivity::class.java.name, intent.component?.className)
        assertEquals(anna, intent.getStringExtra("extra_email"))
        assertEquals("general", intent.getStringExtra("extra_topic"))

        // Without a session, no activity starts and the something_went_wrong toast is shown.
        ServerSessionStore.clear(app)
        a.findViewById<View>(R.id.contact_admin_tv).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j8TappingARowOpensTheChat() {
        // The profile image is set on the server before start, so the loaded row carries it into
        // the intent.
        val image = "${server.url}/media/seed-olga.jpg"
        server.read { users.first { it.optString("email") == "olga@mail.example" }.put("profile_image", image) }
        start()
        row(olga).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        // The intent carries the chat's id, the title shown in the row, the other user's email and
        // the image URL.
        assertEquals("chat-2", intent.getStringExtra("chatId"))
        assertEquals(olga, intent.getStringExtra("chatName"))
        assertEquals("olga@mail.example", intent.getStringExtra("chatEmail"))
        assertEquals(image, intent.getStringExtra("chatProfileImage"))
    }
}
