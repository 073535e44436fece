/*
 * Declares the Room queries on the cached_messages table: reads of a chat's newest messages,
 * replacing inserts, and deletes by message, chat, age or count.
 */
package com.example.vibechat.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageCacheDao {

    /**
     * Rows come back newest first and are capped at 100 by default, so older messages beyond the
     * limit are not returned.
     */
    @Query("SELECT * FROM cached_messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getMessagesByChatId(chatId: String, limit: Int = 100): List<CachedMessage>

    @Query("SELECT * FROM cached_messages WHERE messageId = :messageId")
    suspend fun getMessageById(messageId: String): CachedMessage?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: CachedMessage)

    /**
     * With REPLACE, a row whose key already exists is overwritten rather than raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<CachedMessage>)

    @Query("DELETE FROM cached_messages WHERE messageId = :messageId")
    suspend fun deleteMessage(messageId: String)

    @Query("DELETE FROM cached_messages WHERE chatId = :chatId")
    suspend fun deleteMessagesByChatId(chatId: String)

    /**
     * Only rows strictly older than the given value are removed. The value must be in the same
     * unit as the stored timestamps.
     */
    @Query("DELETE FROM cached_messages WHERE timestamp < :timestamp")
    suspend fun deleteOldMessages(timestamp: Long)

    @Query("DELETE FROM cached_messages")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM cached_messages WHERE chatId = :chatId")
    suspend fun getMessageCount(chatId: String): Int

    /**
     * The subquery keeps a chat's newest rows and deletes the rest; for example, 1200 rows with
     * limit 1000 lose the 200 oldest, and fewer than limit rows lose none.
     */
    @Query("DELETE FROM cached_messages WHERE chatId = :chatId AND messageId NOT IN (SELECT messageId FROM cached_messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT :limit)")
    suspend fun keepOnlyRecentMessages(chatId: String, limit: Int = 1000)
}
