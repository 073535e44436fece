/*
 * Room queries over the pending_messages table, which holds outgoing messages waiting to be sent.
 * Rows are fetched by localId or listed per owner, optionally narrowed to one chat, always oldest
 * createdAt first. update and delete act on whole entities, and replaceMediaAndRequeue resets a
 * single row for another attempt.
 */
package com.example.vibechat.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Plain (non-suspend) calls: OfflineQueueManager uses them from its executor, the worker from
 * WorkManager's thread, ChatActivity from Dispatchers.IO.
 */
@Dao
interface PendingMessageDao {

    /**
     * A row that clashes on its key is replaced, so inserting the same message again overwrites
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: PendingMessageEntity)

    /**
     * Returns null when no row has this localId.
     */
    @Query("SELECT * FROM pending_messages WHERE localId = :localId")
    fun getByLocalId(localId: String): PendingMessageEntity?

    @Query("SELECT * FROM pending_messages WHERE ownerId = :ownerId ORDER BY createdAt ASC")
    fun getByOwner(ownerId: String): List<PendingMessageEntity>

    @Query("SELECT * FROM pending_messages WHERE ownerId = :ownerId AND chatId = :chatId ORDER BY createdAt ASC")
    fun getByOwnerAndChat(ownerId: String, chatId: String): List<PendingMessageEntity>

    @Update
    fun update(entity: PendingMessageEntity)

    @Delete
    fun delete(entity: PendingMessageEntity)

    /**
     * Points the row at new media and puts it back in the queue with a clean retry state.
     */
    @Query(
        "UPDATE pending_messages SET localUri = :localUri, status = 'QUEUED', retryCount = 0, " +
            "lastError = '', errorCode = '', nextRetryAt = 0 WHERE localId = :localId"
    )
    /**
     * When no row has this localId, nothing changes and no error is raised.
     */
    fun replaceMediaAndRequeue(localId: String, localUri: String)
}
