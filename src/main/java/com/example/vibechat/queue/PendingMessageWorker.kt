/*
 * Drains the signed-in user's queue of unsent chat messages on a WorkManager thread. Rows are
 * loaded from Room; expired rows are deleted, and rows in backoff or marked FAILED are skipped.
 * The rest are uploaded (media only) and sent one at a time. doWork calls uploadMedia and then
 * sendMessageBlocking, which turns the callback-based send into a blocking call. Any exception
 * from either step is caught per row and stored as retry state, and a row is deleted only after
 * the send succeeds.
 */
package com.example.vibechat.queue

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cloudinary.android.MediaManager
import com.cloudinary.utils.ObjectUtils
import com.example.vibechat.ChatDateTimeUtils
import com.example.vibechat.ChatGifConstants
import com.example.vibechat.ChatPushNotifier
import com.example.vibechat.FullLogger
import com.example.vibechat.ServerSessionStore
import com.example.vibechat.chats.ServerChatsApi
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Sends the current owner's queued messages, oldest first. Media rows are uploaded to Cloudinary
 * before the message is sent. Everything runs synchronously on WorkManager's thread.
 */
class PendingMessageWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val TAG = "PendingMessageWorker"
        // After this many failed attempts a row is marked FAILED and no longer retried;
        // replacePendingMedia puts it back in the queue.
        private const val MAX_RETRIES = 5
        // Same start value as the work request's backoff; doubled for every failed attempt.
        private const val BASE_BACKOFF_MS = 10_000L
        /**
         * Upper bound for a send callback to arrive; after that the send counts as failed with the
         * default error.
         */
        private const val SEND_TIMEOUT_SECONDS = 30L
    }

    override fun doWork(): Result {
        val owner = ServerSessionStore.getEmail(applicationContext).trim()
        // With no session the queue is left untouched and the work ends as done, so the rows wait
        // for a later run.
        if (owner.isBlank()) {
            FullLogger.d(TAG, "doWork: no session, nothing to send")
            return Result.success()
        }
        val dao = PendingMessagesDb.get(applicationContext).pendingMessageDao()
        val rows = dao.getByOwner(owner)
        FullLogger.d(TAG, "doWork: ${rows.size} pending rows for owner=$owner")

        var hasUnsent = false
        for (row in rows) {
            val now = System.currentTimeMillis()
            // Expiry is checked before status, so FAILED rows are also removed once they expire.
            if (now > row.expiresAt) {
                FullLogger.d(TAG, "Dropping expired message id=${row.localId}")
                dao.delete(row)
                continue
            }
            if (row.status == "FAILED") continue
            // A row still in backoff keeps the work alive without counting an attempt.
            if (row.nextRetryAt > now) {
                hasUnsent = true
                continue
            }

            // Records which stage threw. It stays UPLOAD until the media URL is in hand, so text
            // rows, which skip the upload, can only fail with SEND.
            var errorCode = "UPLOAD"
            try {
                val mediaUrl = when (row.type) {
                    "IMAGE", "VOICE" -> uploadMedia(row)
                    else -> null
                }
                errorCode = "SEND"
                sendMessageBlocking(row, mediaUrl)
                dao.delete(row)
                FullLogger.d(TAG, "Sent queued message id=${row.localId}, type=${row.type}")
                if (row.type == "VOICE") {
                    ChatPushNotifier.triggerVoiceNotification(applicationContext, row.chatId)
                }
            } catch (e: Exception) {
                hasUnsent = true
                row.retryCount += 1
                row.lastError = e.message ?: e.javaClass.simpleName
                row.errorCode = errorCode
                row.status = if (row.retryCount >= MAX_RETRIES) "FAILED" else "QUEUED"
                // The delay doubles per attempt from the base, with the shift capped at 10:
                // attempts 1, 2 and 5 wait 10 s, 20 s and 160 s, and the cap limits the delay to
                // 10_240_000 ms.
                row.nextRetryAt = now + BASE_BACKOFF_MS * (1L shl (row.retryCount - 1).coerceAtMost(10))
                dao.update(row)
                FullLogger.e(TAG, "Failed to send queued message id=${row.localId}, attempt=${row.retryCount}", e)
            }
        }
        // FAILED rows do not set hasUnsent, so a queue holding only those ends the work as a
        // success.
        return if (hasUnsent) Result.retry() else Result.success()
    }

    /**
     * Uploads the row's file in the current thread and returns its secure_url. Voice goes up as
     * "raw", like ChatVoiceUploadFlow does.
     */
    private fun uploadMedia(row: PendingMessageEntity): String {
        val localUri = row.localUri
        if (localUri.isNullOrBlank()) throw IOException("Media file missing")
        val resourceType = if (row.type == "VOICE") ChatGifConstants.RESOURCE_TYPE_AUDIO else "image"
        val input = applicationContext.contentResolver.openInputStream(Uri.parse(localUri))
            ?: throw IOException("Cannot open $localUri")
        val result = input.use {
            MediaManager.get().cloudinary.uploader()
                .upload(it, ObjectUtils.asMap(ChatGifConstants.KEY_RESOURCE_TYPE, resourceType))
        }
        return result?.get(ChatGifConstants.KEY_SECURE_URL)?.toString()
            ?: throw IOException("Upload returned no secure_url")
    }

    private fun sendMessageBlocking(row: PendingMessageEntity, mediaUrl: String?) {
        val latch = CountDownLatch(1)
        // Starts as the timeout message so that, if neither callback fires within the wait, the
        // method still throws.
        val error = AtomicReference<String?>("Send timed out")
        ServerChatsApi.sendMessage(
            chatId = row.chatId,
            text = row.text.orEmpty(),
            date = ChatDateTimeUtils.nowMessageDate(),
            imageUrl = if (row.type == "IMAGE") mediaUrl else null,
            voiceUrl = if (row.type == "VOICE") mediaUrl else null,
            voiceDuration = row.voiceDuration,
            gifUrl = null,
            onSuccess = {
                error.set(null)
                latch.countDown()
            },
            onError = { message ->
                error.set(message)
                latch.countDown()
            }
        )
        // The boolean returned by await is not read; the outcome is taken from error alone.
        latch.await(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        error.get()?.let { throw IOException(it) }
    }
}
