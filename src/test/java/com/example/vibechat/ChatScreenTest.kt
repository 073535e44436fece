/*
 * Robolectric tests of ChatActivity: showing the cache first and then the server together with
 * this chat's queued rows, and sending text, voice, images and GIFs either online or into the
 * offline queue. They also cover starting a call from the chat. Every test begins with a restarted
 * backend, the test WorkManager, an online state, anna signed in, audio recording allowed, and
 * both Room databases emptied. Checks read the screen through shown, the server's new messages
 * through sent, and the offline queue through the pending DAO. Cloudinary uploads wait in
 * WorkManager until releaseUploads lets them run.
 */
package com.example.vibechat

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import com.example.vibechat.cache.CacheManager
import com.example.vibechat.cache.CachedMessage
import com.example.vibechat.cache.ChatCacheDb
import com.example.vibechat.queue.OfflineQueueManager
import com.example.vibechat.queue.PendingMessagesDb
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J9-J14: the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private lateinit var server: BackendServer
    private val anna = "anna@mail.example"
    /**
     * Fetched anew on each use from PendingMessagesDb's database.
     */
    private val pendingDao get() = PendingMessagesDb.get(app).pendingMessageDao()

    /**
     * Runs database work on the IO dispatcher and blocks until its result is back.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    private fun pending() = io { pendingDao.getByOwner(anna) }
    /**
     * Skips the first six stored messages, so only messages added during the test and owned by
     * anna count.
     */
    private fun sent() = server.read { messages.drop(6).filter { it.optString("owner_email") == anna } }
    /**
     * Finds the uploaded bytes by the last path segment of attachment_url and reads them as text;
     * !! fails if nothing was uploaded under that name.
     */
    private fun mediaText(msg: JSONObject) = String(server.read { media[msg.optString("attachment_url").substringAfterLast('/')] }!!.bytes)
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun open(chatId: String = "chat-1"): ChatActivity = Robolectric.buildActivity(
        ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("chatId", chatId).putExtra("chatName", "Иван Петров")
            .putExtra("chatEmail", "ivan@mail.example").putExtra("chatProfileImage", "")
    ).setup().get()

    /**
     * A 9000 px tall layout leaves room for every bubble to be bound as a child.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
    }

    /** The bubbles as shown: text, [img] or voice duration, then the status line if any. */
    private fun shown(a: Activity): List<String> {
        // Each bubble becomes its visible parts joined by "|", for example a queued text as "в
        // очереди|" followed by the pending label.
        val rv = a.findViewById<RecyclerView>(R.id.messages_rv).laidOut()
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { v ->
            fun vis(id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
            listOfNotNull(
                if (vis(R.id.message_iv)) "[img]" else null,
                v.findViewById<TextView>(R.id.message_tv).text.toString().takeIf { vis(R.id.message_tv) },
                v.findViewById<TextView>(R.id.voice_duration_tv).text.toString().takeIf { vis(R.id.voice_row) },
                v.findViewById<TextView>(R.id.message_status_tv).text.toString().takeIf { vis(R.id.message_status_tv) },
            ).joinToString("|")
        }
    }

    /** Releases the Cloudinary uploads MediaManager dispatched through WorkManager. */
    private fun releaseUploads() {
        val wm = WorkManager.getInstance(app)
        val query = WorkQuery.fromStates(WorkInfo.State.ENQUEUED)
        // Uploads are dispatched asynchronously, so the test waits until at least one is enqueued
        // before releasing it.
        waitFor { wm.getWorkInfos(query).get().isNotEmpty() }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Meeting the constraints lets the test driver run the enqueued uploads; the test waits up
        // to 30 s for that thread to finish.
        val t = thread { wm.getWorkInfos(query).get().forEach { driver.setAllConstraintsMet(it.id) } }
        waitFor(30000) { !t.isAlive }
    }

    @Before
    fun setUp() {
        server = TestBackend.restart()
        useTestWorkManager()
        setOnline(true)
        signIn(anna, "Анна Смирнова")
        // Granted up front so the voice button records without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        io {
            PendingMessagesDb.get(app).clearAllTables()
            ChatCacheDb.get(app).clearAllTables()
        }
    }

    @Test
    fun readShowsCacheFirstThenServerAndThisChatsPendingRows() {
        runBlocking {
            // A cached message that the server's answer will later replace.
            CacheManager.saveMessages(app, "chat-1", listOf(CachedMessage("c-1", "chat-1", anna, "из кэша", "TEXT", null, 1L, true, "read", null, null, false, 1L)))
        }
        OfflineQueueManager.enqueueText(app, "chat-1", "в очереди")
        Thread.sleep(2) // distinct createdAt, so the order is fixed
        OfflineQueueManager.enqueueText(app, "chat-1", "не ушло")
        // Another chat's row and another owner's row must not appear in this chat, which leaves
        // three rows for anna and two for chat-1.
        OfflineQueueManager.enqueueText(app, "chat-2", "другой чат")
        signIn("olga@mail.example")
        OfflineQueueManager.enqueueText(app, "chat-1", "чужое")
        signIn(anna)
        waitFor { pending().size == 3 }
        // Marking one row FAILED makes the screen show the failed label instead of pending.
        io { pendingDao.update(pending().first { it.text == "не ушло" }.apply { status = "FAILED" }) }

        // With the backend down, only the cache and the queue can fill the screen.
        TestBackend.stop()
        val a = open()
        val pendingText = app.getString(R.string.chat_screen_pending)
        val cached = listOf("из кэша", "в очереди|$pendingText", "не ушло|" + app.getString(R.string.chat_screen_failed))
        waitFor { shown(a) == cached }

        server = TestBackend.restart()
        // Advances 4 s of looper time so the periodic refresh runs against the restarted backend.
        idle(4000) // the refresh loop
        // Five server messages plus the two queued rows; the cached row is gone because the
        // server's list replaces it.
        waitFor { shown(a).size == 7 }
        assertEquals(listOf("Привет! Как дела?", "[img]", "0:07", "[img]", "Завтра созвонимся?"), shown(a).take(5))
        val rv = a.findViewById<RecyclerView>(R.id.messages_rv)
        // own text dark on the light bubble, the other side's light on the dark one
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(0, 4).map { rv.getChildAt(it).findViewById<TextView>(R.id.message_tv).currentTextColor })
        assertEquals(cached.drop(1), shown(a).drop(5))
        // the server's answer is saved to the cache
        waitFor { runBlocking { CacheManager.getCachedMessages(app, "chat-1") }.map { it.messageId }.containsAll((1..5).map { "msg-$it" }) }
    }

    @Test
    fun sendTextOnlineThenOfflineQueues() {
        val a = open()
        val et = a.findViewById<EditText>(R.id.message_et)
        waitFor { shown(a).size == 5 }
        // The text is sent trimmed, and the input is cleared after a successful send.
        et.setText("  Привет, Иван  ")
        a.findViewById<View>(R.id.send_btn).performClick()
        waitFor { shown(a).lastOrNull() == "Привет, Иван" }
        assertEquals("Привет, Иван", sent().single().optString("text"))
        assertEquals("", et.text.toString())

        // Offline, sending queues the message with a toast instead of reaching the server, which
        // still holds one message.
        setOnline(false)
        et.setText("без сети")
        a.findViewById<View>(R.id.send_btn).performClick()
        assertEquals(app.getString(R.string.chat_screen_queued_offline), ShadowToast.getTextOfLatestToast())
        waitFor { pending().singleOrNull()?.text == "без сети" }
        idle(300)
        waitFor { shown(a).last() == "без сети|" + app.getString(R.string.chat_screen_pending) }
        assertEquals(1, sent().size)

        // a refused send keeps the text and says why
        setOnline(true)
        // The server refuses a chat it does not know: its reason is shown in a toast, the typed
        // text is kept and the send button is enabled again.
        val other = open("chat-404")
        other.findViewById<EditText>(R.id.message_et).setText("в никуда")
        other.findViewById<View>(R.id.send_btn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Чат не найден") == true }
        assertEquals("в никуда", other.findViewById<EditText>(R.id.message_et).text.toString())
        assertTrue(other.findViewById<View>(R.id.send_btn).isEnabled)
    }

    /**
     * The first click starts recording and turns the button into stop; looper time advanced
     * between the clicks becomes the recorded duration.
     */
    private fun record(a: ChatActivity, bytes: String, ms: Long): File {
        val voice = a.findViewById<TextView>(R.id.voice_btn)
        voice.performClick()
        assertEquals(app.getString(R.string.chat_screen_voice_stop), voice.text.toString())
        // MediaRecorder is shadowed and writes nothing: stand in for the recording
        val file = ChatActivity::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(a) as File
        file.writeText(bytes)
        idle(ms)
        voice.performClick()
        return file
    }

    @Test
    fun voiceUploadsAsRawAndSendsWithDurationAndPush() {
        // Collects the resource type of each successful upload, which must be "raw" for voice.
        val types = mutableListOf<Any?>()
        val spy = object : UploadCallback {
            override fun onStart(requestId: String?) = Unit
            override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) = Unit
            override fun onSuccess(requestId: String?, resultData: Map<*, *>?) { types += resultData?.get("resource_type") }
            override fun onError(requestId: String?, error: ErrorInfo?) = Unit
            override fun onReschedule(requestId: String?, error: ErrorInfo?) = Unit
        }
        MediaManager.get().registerCallback(spy)
        try {
            val a = open()
            val file = record(a, "VOICE-BYTES", 3000)
            releaseUploads()
            waitFor { sent().isNotEmpty() }
            val msg = sent().single()
            assertEquals("VOICE", msg.optString("message_type"))
            // voice_duration is stored in milliseconds, so 3000 ms of looper time gives 3.
            assertEquals(3L, msg.optLong("voice_duration") / 1000) // the recorder ran 3 s
            assertEquals("VOICE-BYTES", mediaText(msg))
            waitFor { types.isNotEmpty() }
            assertEquals(listOf("raw"), types)
            waitFor { server.read { pushes.any { it.optString("type") == "voice" && it.optString("chatId") == "chat-1" && it.optString("senderEmail") == anna } } }
            // The recording file is deleted once the message is sent, and the bubble shows 0:03.
            assertFalse(file.exists())
            waitFor { shown(a).lastOrNull() == "0:03" }
        } finally {
            MediaManager.get().unregisterCallback(spy)
        }
    }

    @Test
    fun voiceOfflineIsQueuedWithItsDuration() {
        val a = open()
        setOnline(false)
        val file = record(a, "OFFLINE-VOICE", 2000)
        waitFor { pending().isNotEmpty() }
        val row = pending().single()
        // The queued row keeps the duration, 2000 ms giving 2, and points at a copy of the bytes,
        // since the recorded file itself is deleted.
        assertEquals("VOICE" to 2L, row.type to row.voiceDuration / 1000)
        assertEquals("OFFLINE-VOICE", File(Uri.parse(row.localUri).path!!).readText())
        assertFalse(file.exists())
        idle(300)
        waitFor { shown(a).lastOrNull() == "0:02|" + app.getString(R.string.chat_screen_pending) }
        assertTrue(sent().isEmpty())
    }

    @Test
    fun voiceUploadThatLosesTheNetworkIsQueued() {
        val a = open()
        record(a, "LOST-VOICE", 2000)
        // Losing the network during the upload still ends with the voice queued with its bytes.
        TestBackend.stop()
        setOnline(false)
        releaseUploads()
        waitFor { pending().isNotEmpty() }
        assertEquals("LOST-VOICE", File(Uri.parse(pending().single().localUri).path!!).readText())
    }

    /**
     * Answers the image picker's GET_CONTENT request with a file whose contents the test can later
     * read back.
     */
    private fun pickImage(a: ChatActivity, text: String) {
        a.findViewById<View>(R.id.image_btn).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File(app.cacheDir, "pick.jpg").apply { writeText(text) }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun imageUploadsThenSendsOrIsQueuedOffline() {
        val a = open()
        pickImage(a, "PHOTO")
        releaseUploads()
        waitFor { sent().isNotEmpty() }
        assertEquals("IMAGE", sent().single().optString("message_type"))
        assertEquals("PHOTO", mediaText(sent().single()))

        setOnline(false)
        pickImage(a, "OFFLINE-PHOTO")
        waitFor { pending().isNotEmpty() }
        val row = pending().single()
        assertEquals("IMAGE", row.type)
        // An offline image is copied into the queue's own media folder under filesDir.
        assertEquals(File(app.filesDir, "offline_queue_media"), File(Uri.parse(row.localUri).path!!).parentFile)
        idle(300)
        waitFor { shown(a).lastOrNull() == "[img]|" + app.getString(R.string.chat_screen_pending) }
        assertEquals(1, sent().size)
    }

    @Test
    fun gifSearchBothProvidersGrowsByStepsToTheMaximumAndSends() {
        // 130 seeded results exceed the cap of 100, so the cap can be reached.
        server.read {
            repeat(130) { gifs.add(JSONObject().put("id", "t$it").put("title", "тест $it").put("tags", JSONArray()).put("url", "$url/media/seed-t$it.gif")) }
        }
        val a = open()
        a.findViewById<View>(R.id.gif_btn).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.gif_results_rv)
        val more = dialog.findViewById<View>(R.id.gif_more_btn)
        dialog.findViewById<EditText>(R.id.gif_search_et).setText("кот")
        dialog.findViewById<View>(R.id.gif_search_btn).performClick()
        // both providers answer the cat; the merge keeps one
        waitFor { rv.adapter!!.itemCount == 1 }
        dialog.findViewById<EditText>(R.id.gif_search_et).setText("тест")
        dialog.findViewById<View>(R.id.gif_search_btn).performClick()
        // The list starts at 30 and each "more" adds 20 until it is capped at 100, where the
        // button turns off.
        for (count in listOf(30, 50, 70, 90, 100)) {
            waitFor { rv.adapter!!.itemCount == count && (more.isEnabled || count == 100) }
            more.performClick()
        }
        assertFalse(more.isEnabled)
        assertEquals(100, rv.adapter!!.itemCount)
        assertTrue(ChatGifSearch.tenorSearchUrl("a", 30).contains("limit=30"))
        assertTrue(ChatGifSearch.giphySearchUrl("a", 30).contains("limit=30"))

        // Tapping a result closes the dialog and sends a GIF message whose attachment is that
        // result's URL.
        rv.laidOut().getChildAt(0).performClick()
        assertFalse(dialog.isShowing)
        waitFor { sent().isNotEmpty() }
        assertEquals("GIF" to "${server.url}/media/seed-t0.gif", sent().single().let { it.optString("message_type") to it.optString("attachment_url") })
    }

    @Test
    fun callButtonStartsTheCallAndOpensCallActivityAsCaller() {
        val a = open()
        // The call button creates a ringing session on the server and then opens CallActivity as
        // the caller with that session's id.
        a.findViewById<View>(R.id.call_btn).performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val call = server.read { calls.last() }
        assertEquals(listOf("chat-1", anna, "ivan@mail.example", "ringing"),
            listOf("chat_id", "caller_email", "callee_email", "state").map { call.optString(it) })
        val started = shadowOf(a).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("isCaller", false))
        assertEquals(call.optString("id"), started.getStringExtra("sessionId"))
        assertEquals("ivan@mail.example", started.getStringExtra("otherEmail"))
    }
}
