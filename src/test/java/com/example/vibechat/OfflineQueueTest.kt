/*
 * Checks the offline queue: OfflineQueueManager stores pending messages per owner in Room, copies
 * media into offline_queue_media, and schedules one unique work named pending_messages_send. setUp
 * restarts the backend, installs the test WorkManager, marks the device online, signs anna in and
 * empties both the tables and the media folder. runQueue uses the WorkManager test driver to
 * release that work and returns its WorkInfo. The tests then compare the remaining rows with what
 * reached the server through sent().
 */
package com.example.vibechat

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import com.example.vibechat.queue.NetworkChangeReceiver
import com.example.vibechat.queue.OfflineQueueManager
import com.example.vibechat.queue.PendingMessageEntity
import com.example.vibechat.queue.PendingMessagesDb
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J15: the offline queue (OfflineQueueManager, PendingMessageWorker, NetworkChangeReceiver). */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    private lateinit var server: BackendServer
    private val anna = "anna@mail.example"
    /**
     * The DAO and folder are looked up on each use, so they follow whatever database and files dir
     * the current test sees.
     */
    private val dao get() = PendingMessagesDb.get(app).pendingMessageDao()
    private val queueDir get() = File(app.filesDir, "offline_queue_media")

    /**
     * Runs block on the IO dispatcher and waits for its result, so DAO calls leave the test
     * thread.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    private fun rows(owner: String = anna) = io { dao.getByOwner(owner) }
    /**
     * Returns the infos of the unique work, an empty list while none was ever enqueued.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pending_messages_send").get()
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    /** Releases the queue's unique work; it runs on a worker thread (Room refuses the main one). */
    private fun runQueue(): WorkInfo {
        // single makes the test fail if more or fewer than one work entry exists.
        val id = work().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The driver calls run on a separate thread and the test waits up to 30000 ms for it to
        // end. The WorkInfo is read after that, so it shows the state the run left.
        val t = thread { driver.setAllConstraintsMet(id); driver.setInitialDelayMet(id) }
        waitFor(30000) { !t.isAlive }
        return WorkManager.getInstance(app).getWorkInfoById(id).get()!!
    }

    /**
     * Builds a row by hand, bypassing OfflineQueueManager, so tests can set states such as past
     * expiry or a high retry count. The default expiry of Long.MAX_VALUE keeps the row from
     * expiring.
     */
    private fun row(chatId: String, type: String, text: String?, uri: String?, expires: Long = Long.MAX_VALUE) =
        PendingMessageEntity().apply {
            localId = UUID.randomUUID().toString(); this.chatId = chatId; ownerId = anna; this.type = type
            this.text = text; localUri = uri; createdAt = System.currentTimeMillis(); expiresAt = expires
        }

    /**
     * Skips the first six stored messages and keeps anna's, so only messages added during the test
     * remain.
     */
    private fun sent() = server.read { messages.drop(6).filter { it.optString("owner_email") == anna } }

    @Before
    fun setUp() {
        server = TestBackend.restart()
        useTestWorkManager()
        setOnline(true)
        signIn(anna, "Анна Смирнова")
        io { PendingMessagesDb.get(app).clearAllTables() }
        queueDir.deleteRecursively()
    }

    @Test
    fun enqueueCopiesMediaAndKeepsOneUniqueNetworkWork() {
        val photo = file("photo.png", "PNGDATA")
        OfflineQueueManager.enqueueImage(app, "chat-1", Uri.fromFile(photo).toString())
        OfflineQueueManager.enqueueVoice(app, "chat-1", Uri.fromFile(file("rec", "VOICE")).toString(), 4200)
        OfflineQueueManager.enqueueText(app, "chat-1", "позже")
        // Enqueueing is asynchronous, so the test waits for all three rows; the destructuring then
        // relies on their order.
        waitFor { rows().size == 3 }
        val (img, voice, text) = rows()
        // The image is copied into queueDir with an img_ prefix and the source's .png extension,
        // and the copy keeps the source's bytes.
        val imgFile = File(Uri.parse(img.localUri).path!!)
        assertEquals(queueDir, imgFile.parentFile)
        assertTrue(imgFile.name, imgFile.name.startsWith("img_") && imgFile.name.endsWith(".png"))
        assertEquals("PNGDATA", imgFile.readText())
        // no extension in the path: the voice default
        assertTrue(voice.localUri!!.endsWith(".m4a") && voice.voiceDuration == 4200L)
        assertEquals("VOICE", File(Uri.parse(voice.localUri).path!!).readText())
        assertEquals("позже", text.text)
        // A text row expires 24 hours after its createdAt.
        assertEquals(24 * 3600_000L, text.expiresAt - text.createdAt)
        assertTrue(rows().all { it.status == "QUEUED" && it.retryCount == 0 })
        val info = work().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // The single work needs a connected network before it can run.
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        // without a session nothing is stored
        ServerSessionStore.clear(app)
        OfflineQueueManager.enqueueText(app, "chat-1", "ничей")
        signIn(anna)
        OfflineQueueManager.enqueueText(app, "chat-1", "ещё")
        waitFor { rows().size == 4 } // one executor: the earlier call is done by now
        // The call made without a session left no row under an empty owner.
        assertTrue(rows("").isEmpty())
        // Enqueueing again keeps one unique work rather than adding a second.
        assertEquals(1, work().size)
    }

    @Test
    fun workerSendsTheOwnersRowsUploadingMediaFirst() {
        // olga's row is queued under her session first. anna's run must leave it, since only the
        // signed-in owner's rows are sent.
        signIn("olga@mail.example")
        OfflineQueueManager.enqueueText(app, "chat-2", "от Ольги")
        waitFor { rows("olga@mail.example").size == 1 }
        signIn(anna)
        OfflineQueueManager.enqueueText(app, "chat-1", "из очереди")
        OfflineQueueManager.enqueueImage(app, "chat-1", Uri.fromFile(file("pic.jpg", "JPEG")).toString())
        OfflineQueueManager.enqueueVoice(app, "chat-1", Uri.fromFile(file("v.m4a", "AUDIO")).toString(), 3000)
        waitFor { rows().size == 3 }

        assertEquals(WorkInfo.State.SUCCEEDED, runQueue().state)
        val msgs = sent()
        // Messages reach the server in queue order. The image and voice carry attachment_url
        // values that point at bytes already uploaded.
        assertEquals(listOf("TEXT", "IMAGE", "VOICE"), msgs.map { it.optString("message_type") })
        assertEquals("из очереди", msgs[0].optString("text"))
        // The stored media key is the last path segment of attachment_url.
        val media = msgs.drop(1).map { server.read { media[it.optString("attachment_url").substringAfterLast('/')] }!! }
        assertEquals(listOf("JPEG", "AUDIO"), media.map { String(it.bytes) })
        assertEquals(3000L, msgs[2].optLong("voice_duration"))
        // Sending the voice message also records a push of type "voice" for chat-1.
        assertTrue(server.read { pushes.any { it.optString("type") == "voice" && it.optString("chatId") == "chat-1" } })
        assertTrue(rows().isEmpty())
        assertEquals(1, rows("olga@mail.example").size)
    }

    @Test
    fun failuresRetryWithBackoffExpiredRowsDropAndReplacedMediaIsResent() {
        // expired ends one millisecond in the past and is dropped without sending. The chat-404
        // rows fail to send. lastTry is already at retry 4. noFile points at a missing file.
        val expired = row("chat-1", "TEXT", "старое", null, System.currentTimeMillis() - 1)
        val badChat = row("chat-404", "TEXT", "никуда", null)
        val lastTry = row("chat-404", "TEXT", "последняя", null).apply { retryCount = 4 }
        val noFile = row("chat-1", "IMAGE", null, Uri.fromFile(File(app.cacheDir, "gone.jpg")).toString())
        io { listOf(expired, badChat, lastTry, noFile).forEach { dao.insert(it) } }
        // The rows were inserted straight through the DAO, so scheduleSync is what creates the
        // work here.
        OfflineQueueManager.scheduleSync(app)

        val before = System.currentTimeMillis()
        val info = runQueue()
        // ENQUEUED after one attempt means the worker asked for a retry rather than succeeding or
        // failing.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        val left = rows().associateBy { it.localId }
        assertEquals(setOf(badChat.localId, lastTry.localId, noFile.localId), left.keys)
        left.getValue(badChat.localId).run {
            assertEquals(1, retryCount); assertEquals("QUEUED", status); assertEquals("SEND", errorCode)
            assertTrue(lastError, lastError.isNotBlank())
            // The first failure sets nextRetryAt about 10 seconds ahead, measured from within the
            // run.
            assertTrue(nextRetryAt >= before + 10_000 && nextRetryAt <= System.currentTimeMillis() + 10_000)
        }
        // Another failure at retry 4 marks the row FAILED but keeps it, and the missing file is
        // recorded as an UPLOAD error.
        assertEquals("FAILED", left.getValue(lastTry.localId).status)
        assertEquals("UPLOAD", left.getValue(noFile.localId).errorCode)
        assertTrue(sent().isEmpty())

        // replacePendingMedia copies the new file into queueDir and resets the row to QUEUED with
        // retry count 0 and nextRetryAt 0. The test waits because this happens asynchronously.
        OfflineQueueManager.replacePendingMedia(app, noFile.localId, Uri.fromFile(file("new.jpg", "NEWPIC")).toString())
        waitFor { io { dao.getByLocalId(noFile.localId) }!!.retryCount == 0 }
        io { dao.getByLocalId(noFile.localId) }!!.run {
            assertEquals("QUEUED", status); assertEquals(0L, nextRetryAt)
            assertEquals(queueDir, File(Uri.parse(localUri).path!!).parentFile)
        }
        // The second run sends only the replaced image. The two chat-404 rows stay queued.
        runQueue()
        val image = sent().single()
        assertEquals("NEWPIC", String(server.read { media[image.optString("attachment_url").substringAfterLast('/')] }!!.bytes))
        assertEquals(setOf(badChat.localId, lastTry.localId), rows().map { it.localId }.toSet())
    }

    @Test
    fun networkChangeSchedulesSyncOnlyOnValidatedNetwork() {
        val receiver = NetworkChangeReceiver()
        val intent = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        // While offline, the broadcast schedules nothing.
        setOnline(false)
        receiver.onReceive(app, intent)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // An active network with INTERNET but no validation also schedules nothing.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        receiver.onReceive(app, intent)
        assertTrue(work().isEmpty())
        // Once online, two broadcasts still leave a single unique work.
        setOnline(true)
        receiver.onReceive(app, intent)
        receiver.onReceive(app, intent)
        assertEquals(1, work().size)
    }
}
