/*
 * Room database over the chat and message cache tables, one DAO each, with a lazily created
 * process-wide instance returned by get.
 */
package com.example.vibechat.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CachedChat::class, CachedMessage::class],
    version = 1,
    exportSchema = false
)
abstract class ChatCacheDb : RoomDatabase() {
    abstract fun chatCacheDao(): ChatCacheDao
    abstract fun messageCacheDao(): MessageCacheDao
    
    companion object {
        @Volatile
        private var INSTANCE: ChatCacheDb? = null
        
        /**
         * Get or create database instance
         */
        @JvmStatic
        fun get(context: Context): ChatCacheDb {
            // The second null check inside the lock stops two racing threads from each building a
            // database.
            return INSTANCE ?: synchronized(ChatCacheDb::class.java) {
                // The application context avoids retaining an Activity; schema changes without a
                // migration wipe the cache.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    ChatCacheDb::class.java,
                    "chat_cache.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
