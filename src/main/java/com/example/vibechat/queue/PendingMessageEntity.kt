/*
 * Room row for one queued outgoing message; the worker reads rows by owner, deletes them when sent
 * or expired, and writes back retry state when a send fails.
 */
package com.example.vibechat.queue

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message waiting to be sent. OfflineQueueManager creates it with the no-arg constructor and
 * sets every field; PendingMessageWorker updates status, retry and error fields.
 */
@Entity(tableName = "pending_messages")
class PendingMessageEntity {
    @PrimaryKey
    var localId: String = ""
    var chatId: String = ""
    // Session email of the user who queued the message.
    var ownerId: String = ""
    // TEXT, IMAGE or VOICE.
    var type: String = ""
    var text: String? = null
    var localUri: String? = null
    var voiceDuration: Long = 0L
    var createdAt: Long = 0L
    /**
     * Epoch milliseconds after which the worker deletes the row unsent, whatever its status.
     */
    var expiresAt: Long = 0L
    var retryCount: Int = 0
    // QUEUED or FAILED.
    var status: String = "QUEUED"
    var lastError: String = ""
    var errorCode: String = ""
    var nextRetryAt: Long = 0L
}
