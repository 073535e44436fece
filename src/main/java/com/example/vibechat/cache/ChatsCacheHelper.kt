/*
 * Loads the chat list for display in two phases: the Room-backed cache through CacheManager first,
 * then the server through ServerChatsApi's success and error callbacks. Cached rows are converted
 * back into the shared Chat model. Server results are both handed to the caller and written back
 * to the cache. That write-back feeds the next call's cache phase. Timestamps are stored as epoch
 * milliseconds in the cache but carried as ISO-8601 strings in Chat, and the two internal helpers
 * convert between these forms.
 */
package com.example.vibechat.cache

import android.content.Context
import android.util.Log
import com.example.vibechat.chats.Chat
import com.example.vibechat.chats.ServerChatsApi
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper class to manage cached vs server chat loading
 */
object ChatsCacheHelper {
    private const val TAG = "ChatsCacheHelper"

    /**
     * Load chats from cache first (instant), then fetch from server (background update)
     * 
     * @param context Application context
     * @param onCacheLoaded Called when cached chats are loaded (instant)
     * @param onServerLoaded Called when server chats are loaded (background)
     * @param onError Called if the server request or the loading itself fails
     */
    suspend fun loadChats(
        context: Context,
        onCacheLoaded: (List<Chat>) -> Unit,
        onServerLoaded: (List<Chat>) -> Unit,
        onError: (Exception) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        try {
            // Step 1: Load from cache immediately (fast)
            val cachedChats = CacheManager.getCachedChats(context)
            // An empty cache skips onCacheLoaded entirely, so a caller may receive only the server
            // callback or only an error.
            if (cachedChats.isNotEmpty()) {
                // Cached rows keep no message type, so every cached chat is rebuilt as "TEXT". A
                // missing username falls back to the peer email.
                val chats = cachedChats.map { cached ->
                    Chat(
                        cached.chatId,
                        cached.peerUsername ?: cached.peerEmail,
                        "",
                        "",
                        cached.peerEmail,
                        cached.peerAvatarUrl ?: "",
                        cached.lastMessage ?: "",
                        "TEXT",
                        cached.unreadCount,
                        formatMillisToIso(cached.lastMessageTime),
                        true
                    )
                }
                
                // Only the cache callback and the catch-block error are switched to Main here; the
                // server callbacks run on whatever thread ServerChatsApi uses.
                withContext(Dispatchers.Main) {
                    onCacheLoaded(chats)
                }
            }

            // Step 2: Fetch from server in background
            ServerChatsApi.getChatsList(
                onSuccess = { serverChats ->
                    // Convert to Chat model
                    val chats = serverChats.map { serverChat ->
                        Chat(
                            serverChat.chatId,
                            serverChat.peerName,
                            "",
                            "",
                            serverChat.peerEmail,
                            serverChat.peerProfileImage,
                            serverChat.lastMessageText,
                            serverChat.lastMessageType,
                            serverChat.unreadCount,
                            serverChat.lastMessageDate,
                            true
                        )
                    }

                    // Save to cache
                    val cachedEntities = serverChats.map { serverChat ->
                        CachedChat(
                            chatId = serverChat.chatId,
                            peerEmail = serverChat.peerEmail,
                            peerUsername = serverChat.peerName,
                            peerAvatarUrl = serverChat.peerProfileImage,
                            lastMessage = serverChat.lastMessageText,
                            lastMessageTime = parseDateToMillis(serverChat.lastMessageDate),
                            unreadCount = serverChat.unreadCount,
                            isPinned = serverChat.isPinned,
                            updatedAt = System.currentTimeMillis()
                        )
                    }

                    CoroutineScope(Dispatchers.IO).launch {
                        // The save runs in a new scope not tied to loadChats, so cancelling the
                        // caller does not cancel it. onServerLoaded is called without waiting for
                        // the save to finish.
                        CacheManager.saveChats(context, cachedEntities)
                    }

                    onServerLoaded(chats)
                },
                onError = { error ->
                    Log.e(TAG, "Failed to load chats from server: $error")
                    onError(Exception(error))
                }
            )

        } catch (e: Exception) {
            // The catch covers the cache read, the mapping and the call to getChatsList itself.
            // Failures inside the server callbacks are reported through the error lambda instead.
            Log.e(TAG, "Error loading chats", e)
            withContext(Dispatchers.Main) {
                onError(e)
            }
        }
    }

    /**
     * Check if we have cached chats available
     */
    suspend fun hasCachedChats(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Any failure while reading the stats is treated as having no cache.
        try {
            val stats = CacheManager.getCacheStats(context)
            stats.chatsCount > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Expects an ISO-8601 instant with a zone designator; an unparseable string falls back to the
     * current time instead of failing the whole list.
     */
    internal fun parseDateToMillis(dateString: String): Long {
        return try {
            Instant.parse(dateString).toEpochMilli()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * For any in-range value, the result parses back through parseDateToMillis to the same millis.
     * An out-of-range value falls back to now.
     */
    internal fun formatMillisToIso(millis: Long): String {
        return try {
            Instant.ofEpochMilli(millis).toString()
        } catch (e: Exception) {
            Instant.now().toString()
        }
    }
}
