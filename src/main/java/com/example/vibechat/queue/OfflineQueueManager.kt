/*
 * Stores outgoing text, image and voice messages as PendingMessageEntity rows in a local database,
 * then asks WorkManager to run PendingMessageWorker once a network is connected. Media is first
 * copied into the app's files directory, so the stored URI points to a file the app owns rather
 * than to the caller's content URI. Database writes run on one background thread, in the order
 * they were submitted. Each message is tagged with an owner taken from ServerSessionStore's email,
 * or else the Firebase uid; when both are missing the message is dropped. All scheduling goes
 * through one unique work name, so repeated calls do not stack jobs.
 */
package com.example.vibechat.queue

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.vibechat.FullLogger
import com.example.vibechat.ServerSessionStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object OfflineQueueManager {
    private const val WORK_NAME = "pending_messages_send"
    private const val TAG = "OfflineQueue"
    /**
     * A single thread makes inserts and media replacements run one at a time, in the order they
     * were submitted.
     */
    private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    private val legacyAuth: FirebaseAuth
        get() = FirebaseAuth.getInstance()
    private val currentLegacyUser: FirebaseUser?
        get() = legacyAuth.currentUser
    /**
     * Returns the trimmed stored email if it is not blank, else the Firebase uid, else an empty
     * string, which enqueue treats as "no owner".
     */
    private fun currentLegacyUid(context: Context): String {
        val routedEmail = ServerSessionStore.getEmail(context).trim()
        if (routedEmail.isNotBlank()) return routedEmail
        return currentLegacyUser?.uid ?: ""
    }

    @JvmStatic
    fun enqueueText(context: Context, chatId: String, text: String) {
        enqueue(context, chatId, "TEXT", text, null, 0L)
    }

    @JvmStatic
    fun enqueueImage(context: Context, chatId: String, localUri: String) {
        Log.d(TAG, "enqueueImage called: chatId=$chatId, localUri=$localUri")
        FullLogger.d(TAG, "enqueueImage called: chatId=$chatId, localUri=$localUri")
        // The copy runs on the caller's thread before the row is queued, so a large file delays
        // this call.
        val persisted = persistMediaUri(context, localUri, "img")
        Log.d(TAG, "enqueueImage: persisted URI=$persisted")
        FullLogger.d(TAG, "enqueueImage: persisted URI=$persisted")
        enqueue(context, chatId, "IMAGE", null, persisted, 0L)
    }

    @JvmStatic
    fun enqueueVoice(context: Context, chatId: String, localUri: String, voiceDuration: Long) {
        // If copying fails, persistMediaUri returns the original localUri, which is stored as is.
        val persisted = persistMediaUri(context, localUri, "voice")
        enqueue(context, chatId, "VOICE", null, persisted, voiceDuration)
    }

    private fun enqueue(
        context: Context,
        chatId: String,
        type: String,
        text: String?,
        localUri: String?,
        voiceDuration: Long
    ) {
        val ownerId = currentLegacyUid(context)
        Log.d(TAG, "enqueue: ownerId=$ownerId, type=$type, chatId=$chatId, localUri=$localUri")
        FullLogger.d(TAG, "enqueue: ownerId=$ownerId, type=$type, chatId=$chatId, localUri=$localUri")
        if (ownerId.isBlank()) {
            Log.e(TAG, "enqueue: ownerId is blank, cannot enqueue message")
            FullLogger.e(TAG, "enqueue: ownerId is blank, cannot enqueue message")
            return
        }

        val entity = PendingMessageEntity()
        entity.localId = UUID.randomUUID().toString()
        entity.chatId = chatId
        entity.ownerId = ownerId
        entity.type = type
        entity.text = text
        entity.localUri = localUri
        entity.voiceDuration = voiceDuration
        entity.createdAt = System.currentTimeMillis()
        // Rows expire 24 hours after creation; for example createdAt 1,000,000 gives expiresAt
        // 87,400,000.
        entity.expiresAt = entity.createdAt + TimeUnit.HOURS.toMillis(24L)
        entity.retryCount = 0
        entity.status = "QUEUED"
        entity.lastError = ""
        entity.errorCode = ""
        entity.nextRetryAt = 0L
        
        Log.d(TAG, "enqueue: created entity with localId=${entity.localId}")
        FullLogger.d(TAG, "enqueue: created entity with localId=${entity.localId}")

        // The context is captured into the background task and used there for both the database
        // and scheduling.
        EXECUTOR.execute {
            Log.d(TAG, "enqueue: inserting entity into database")
            FullLogger.d(TAG, "enqueue: inserting entity into database")
            val dao = PendingMessagesDb.get(context).pendingMessageDao()
            dao.insert(entity)
            Log.d(TAG, "Queued pending message type=$type, id=${entity.localId}")
            FullLogger.d(TAG, "Queued pending message type=$type, id=${entity.localId}")
            
            // Verify the insert worked
            val verifiedEntity = dao.getByLocalId(entity.localId)
            // The read-back only logs; the sync is scheduled whether or not the row was found.
            if (verifiedEntity != null) {
                Log.d(TAG, "enqueue: verified saved entity: localId=${verifiedEntity.localId}, status=${verifiedEntity.status}, chatId=${verifiedEntity.chatId}")
                FullLogger.d(TAG, "enqueue: verified saved entity: localId=${verifiedEntity.localId}, status=${verifiedEntity.status}, chatId=${verifiedEntity.chatId}")
            } else {
                Log.e(TAG, "enqueue: FAILED to verify saved entity with localId=${entity.localId}")
                FullLogger.e(TAG, "enqueue: FAILED to verify saved entity with localId=${entity.localId}")
            }
            
            // Scheduling after the insert means the row already exists before the worker can be
            // enqueued.
            scheduleSync(context)
        }
    }

    @JvmStatic
    fun scheduleSync(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Exponential backoff starting at 10 s: WorkManager waits 10, 20, 40 s and so on between
        // retries when the worker asks to retry.
        val work = OneTimeWorkRequest.Builder(PendingMessageWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()

        // With KEEP, a request is discarded while work under this name is still enqueued or
        // running, so many calls lead to at most one pending job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.KEEP,
            work
        )
    }

    @JvmStatic
    fun replacePendingMedia(context: Context, localId: String, newLocalUri: String) {
        EXECUTOR.execute {
            // Unlike enqueueImage and enqueueVoice, the copy here runs on the executor thread.
            val persisted = persistMediaUri(context, newLocalUri, "replace")
            val dao = PendingMessagesDb.get(context).pendingMessageDao()
            dao.replaceMediaAndRequeue(localId, persisted)
            scheduleSync(context)
        }
    }

    private fun persistMediaUri(context: Context, sourceUri: String, prefix: String): String {
        var input: InputStream? = null
        var output: FileOutputStream? = null
        return try {
            val uri = Uri.parse(sourceUri)
            input = context.contentResolver.openInputStream(uri)
            // Returning from inside try still runs the finally block, which closes the input
            // stream.
            if (input == null) return sourceUri

            val queueDir = File(context.filesDir, "offline_queue_media")
            if (!queueDir.exists() && !queueDir.mkdirs()) return sourceUri
            val extension = resolveExtension(context, uri, prefix)
            val target = File(queueDir, "${prefix}_${System.currentTimeMillis()}$extension")

            output = FileOutputStream(target)
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read: Int
            // Copies in buffer-sized chunks until read() reports end of stream with -1.
            while (input.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
            }
            output.flush()
            Uri.fromFile(target).toString()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist media uri for queue", e)
            sourceUri
        } finally {
            try { input?.close() } catch (_: IOException) {}
            try { output?.close() } catch (_: IOException) {}
        }
    }

    /**
     * Tries the URI path first, then the MIME type reported by the content resolver, then a
     * default by prefix. A content URI with path "/media/42" and type "image/png" gives ".png";
     * the "replace" prefix falls back to ".bin".
     */
    private fun resolveExtension(context: Context, uri: Uri, prefix: String): String {
        val fromPath = extensionFromPath(uri.path)
        if (fromPath.isNotEmpty()) return fromPath

        val mime = context.contentResolver.getType(uri)
        if (!TextUtils.isEmpty(mime)) {
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            if (!TextUtils.isEmpty(ext)) return ".$ext"
        }

        return when (prefix) {
            "voice" -> ".m4a"
            "img" -> ".jpg"
            else -> ".bin"
        }
    }

    private fun extensionFromPath(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        val lastDot = path.lastIndexOf('.')
        // A dot at index 0, a trailing dot or a dot only in a folder name gives no extension.
        // "/a/photo.png" gives ".png".
        if (lastDot <= 0 || lastDot >= path.length - 1 || lastDot < path.lastIndexOf('/')) return ""
        val ext = path.substring(lastDot)
        // The length includes the dot, so up to nine characters after it are accepted.
        return if (ext.length <= 10) ext else ""
    }
}
