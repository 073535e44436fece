/*
 * Wraps a local chat and message cache behind suspend functions that each switch to
 * Dispatchers.IO, fetch the database through ChatCacheDb.get and call one or two DAO methods.
 * Every exception is caught and logged. Reads then return an empty list or a zero count instead of
 * throwing, and writes just stop. The object holds only constants, so its functions can be called
 * in any order.
 */
package com.example.vibechat.cache

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CacheManager {
    private const val TAG = "CacheManager"
    /**
     * Age limit for cleanOldCache. Seven days converts to 604,800,000 ms, which is subtracted from
     * the current time.
     */
    private const val CACHE_EXPIRY_DAYS = 7L

    suspend fun saveChats(context: Context, chats: List<CachedChat>) {
        withContext(Dispatchers.IO) {
            try {
                val db = ChatCacheDb.get(context)
                db.chatCacheDao().insertChats(chats)
                Log.d(TAG, "Saved ${chats.size} chats to cache")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save chats to cache", e)
            }
        }
    }

    suspend fun getCachedChats(context: Context): List<CachedChat> = withContext(Dispatchers.IO) {
        try {
            val db = ChatCacheDb.get(context)
            val chats = db.chatCacheDao().getAllChats()
            Log.d(TAG, "Loaded ${chats.size} chats from cache")
            chats
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load chats from cache", e)
            emptyList()
        }
    }

    // Простые кэш методы для сообщений
    suspend fun saveMessages(context: Context, chatId: String, messages: List<CachedMessage>) {
        withContext(Dispatchers.IO) {
            try {
                val db = ChatCacheDb.get(context)
                db.messageCacheDao().insertMessages(messages)
                // The trim runs after the insert, so the new rows count toward the 1000 cap. If
                // the insert throws, the trim is skipped.
                db.messageCacheDao().keepOnlyRecentMessages(chatId, 1000) // храним не больше 1000 последних сообщений чата
                Log.d(TAG, "Saved ${messages.size} messages to cache for chatId=$chatId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save messages to cache", e)
            }
        }
    }

    /**
     * limit defaults to 100 and is passed unchanged to the DAO query.
     */
    suspend fun getCachedMessages(context: Context, chatId: String, limit: Int = 100): List<CachedMessage> = withContext(Dispatchers.IO) {
        try {
            val db = ChatCacheDb.get(context)
            val messages = db.messageCacheDao().getMessagesByChatId(chatId, limit)
            Log.d(TAG, "Loaded ${messages.size} messages from cache for chatId=$chatId")
            messages
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load messages from cache", e)
            emptyList()
        }
    }

    suspend fun cleanOldCache(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                // Cutoff timestamp: with now = 1,000,000,000,000 ms, expiryTime is
                // 999,395,200,000.
                val expiryTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(CACHE_EXPIRY_DAYS)
                val db = ChatCacheDb.get(context)

                // Chats and messages are deleted in two separate calls. If the second call throws,
                // the chat deletions already made remain.
                db.chatCacheDao().deleteOldChats(expiryTime)
                db.messageCacheDao().deleteOldMessages(expiryTime)

                Log.d(TAG, "Cleaned old cache (older than $CACHE_EXPIRY_DAYS days)")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clean old cache", e)
            }
        }
    }

    suspend fun clearAllCache(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val db = ChatCacheDb.get(context)
                // Same two-step order as cleanOldCache: a failure in the message clear leaves the
                // chats already cleared.
                db.chatCacheDao().clearAll()
                db.messageCacheDao().clearAll()
                Log.d(TAG, "Cleared all cache")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clear cache", e)
            }
        }
    }

    suspend fun getCacheStats(context: Context): CacheStats = withContext(Dispatchers.IO) {
        try {
            val db = ChatCacheDb.get(context)
            CacheStats(
                chatsCount = db.chatCacheDao().getCount()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cache stats", e)
            // A zero count here looks the same as an empty cache to the caller.
            CacheStats(0)
        }
    }
}
