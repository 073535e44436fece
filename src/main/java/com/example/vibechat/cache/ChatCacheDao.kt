/*
 * Declares Room queries on the cached_chats table for reading, upserting and deleting chat rows;
 * each call suspends, so it must run inside a coroutine.
 */
package com.example.vibechat.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * DAO for chat cache operations
 */
@Dao
interface ChatCacheDao {
    /**
     * Newest chats come first; an empty table yields an empty list.
     */
    @Query("SELECT * FROM cached_chats ORDER BY lastMessageTime DESC")
    suspend fun getAllChats(): List<CachedChat>

    @Query("SELECT * FROM cached_chats WHERE chatId = :chatId")
    suspend fun getChatById(chatId: String): CachedChat?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chat: CachedChat)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChats(chats: List<CachedChat>)

    @Query("DELETE FROM cached_chats WHERE chatId = :chatId")
    suspend fun deleteChat(chatId: String)

    /**
     * The comparison is strictly less than, so a row whose updatedAt equals timestamp is kept.
     */
    @Query("DELETE FROM cached_chats WHERE updatedAt < :timestamp")
    suspend fun deleteOldChats(timestamp: Long)

    @Query("SELECT COUNT(*) FROM cached_chats")
    suspend fun getCount(): Int

    @Query("DELETE FROM cached_chats")
    suspend fun clearAll()
}
