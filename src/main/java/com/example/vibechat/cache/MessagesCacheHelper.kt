/*
 * Shows a chat's cached messages first, then fetches the messages from the server, writes them
 * back into the cache and hands them to the UI. loadMessages reads through CacheManager and saves
 * on a separate IO coroutine. cacheMessage inserts one server message straight through the
 * ChatCacheDb DAO. Both build CachedMessage the same way: the sender is compared with the trimmed
 * session email, and createdAt is converted to epoch millis by parseTimestamp.
 */
package com.example.vibechat.cache

import android.content.Context
import android.util.Log
import com.example.vibechat.ServerSessionStore
import com.example.vibechat.chats.ServerChatsApi
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper to load cached messages immediately and then refresh from server
 */
object MessagesCacheHelper {
    
    private const val TAG = "MessagesCacheHelper"
    
    /**
     * Load messages from cache first, then sync with server
     */
    suspend fun loadMessages(
        context: Context,
        chatId: String,
        limit: Int = 100,
        onCacheLoaded: (List<CachedMessage>) -> Unit,
        onServerLoaded: (List<ServerChatsApi.ServerMessageItem>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                // 1. Load from cache immediately
                val cachedMessages = CacheManager.getCachedMessages(context, chatId, limit)
                // An empty cache skips onCacheLoaded entirely, so the UI hears only from the
                // server callbacks.
                if (cachedMessages.isNotEmpty()) {
                    // The cache callback is switched to Main here, but onServerLoaded and the
                    // server onError below are called from whatever thread ServerChatsApi uses.
                    withContext(Dispatchers.Main) {
                        onCacheLoaded(cachedMessages)
                    }
                }
                
                // 2. Load from server
                val myEmail = ServerSessionStore.getEmail(context).trim()
                
                ServerChatsApi.getMessages(
                    chatId = chatId,
                    onSuccess = { serverMessages ->
                        // 3. Save to cache
                        CoroutineScope(Dispatchers.IO).launch {
                            // The save runs in a fresh, unjoined scope, so onServerLoaded fires
                            // without waiting for it and the write ignores cancellation of the
                            // caller. Status is "read" whenever peerLastReadAt is non-null and
                            // "delivered" otherwise.
                            val cachedMsgs = serverMessages.map { msg ->
                                CachedMessage(
                                    messageId = msg.id,
                                    chatId = chatId,
                                    senderEmail = msg.ownerEmail,
                                    text = msg.text,
                                    messageType = msg.messageType,
                                    attachmentUrl = msg.attachmentUrl,
                                    timestamp = parseTimestamp(msg.createdAt),
                                    isOwn = msg.ownerEmail == myEmail,
                                    status = if (msg.peerLastReadAt != null) "read" else "delivered",
                                    replyToId = msg.replyToMessageId,
                                    reaction = msg.reaction,
                                    isEdited = msg.edited,
                                    updatedAt = System.currentTimeMillis()
                                )
                            }
                            // The whole mapped list is passed in one call.
                            CacheManager.saveMessages(context, chatId, cachedMsgs)
                        }
                        
                        // 4. Return fresh data to UI
                        onServerLoaded(serverMessages)
                    },
                    onError = { error ->
                        Log.e(TAG, "Failed to load messages from server: $error")
                        onError(Exception(error))
                    }
                )
            } catch (e: Exception) {
                // Only failures while reading the cache, getting the email or starting the request
                // land here. Server failures arrive through the onError lambda above, with the
                // error text wrapped in an Exception.
                Log.e(TAG, "Error loading messages", e)
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        }
    }
    
    /**
     * Cache a single message
     */
    suspend fun cacheMessage(
        context: Context,
        chatId: String,
        message: ServerChatsApi.ServerMessageItem
    ) {
        // Runs off the main thread because the session lookup and the database insert happen
        // inline.
        withContext(Dispatchers.IO) {
            try {
                val myEmail = ServerSessionStore.getEmail(context).trim()
                // Uses the same mapping as loadMessages, so a message cached here and one cached
                // by a full load get identical fields.
                val cachedMsg = CachedMessage(
                    messageId = message.id,
                    chatId = chatId,
                    senderEmail = message.ownerEmail,
                    text = message.text,
                    messageType = message.messageType,
                    attachmentUrl = message.attachmentUrl,
                    timestamp = parseTimestamp(message.createdAt),
                    isOwn = message.ownerEmail == myEmail,
                    status = if (message.peerLastReadAt != null) "read" else "delivered",
                    replyToId = message.replyToMessageId,
                    reaction = message.reaction,
                    isEdited = message.edited,
                    updatedAt = System.currentTimeMillis()
                )
                
                // Goes to the DAO directly rather than through CacheManager. A failure is only
                // logged, and the caller is never told.
                ChatCacheDb.get(context).messageCacheDao().insertMessage(cachedMsg)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to cache message", e)
            }
        }
    }
    
    private fun parseTimestamp(timestamp: String): Long {
        return try {
            // Instant.parse accepts only ISO-8601 instants carrying a zone designator such as a
            // trailing Z.
            val instant = Instant.parse(timestamp)
            instant.toEpochMilli()
        } catch (e: Exception) {
            // Any unparsable value falls back to the current time, so such a message is
            // timestamped as if it had just been created.
            System.currentTimeMillis()
        }
    }
}
