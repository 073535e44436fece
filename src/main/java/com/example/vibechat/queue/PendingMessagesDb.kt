/*
 * Process-wide Room database that holds only the pending-message table and is reached through get.
 */
package com.example.vibechat.queue

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PendingMessageEntity::class],
    version = 1,
    exportSchema = false
)
abstract class PendingMessagesDb : RoomDatabase() {
    abstract fun pendingMessageDao(): PendingMessageDao

    companion object {
        @Volatile
        private var INSTANCE: PendingMessagesDb? = null

        @JvmStatic
        fun get(context: Context): PendingMessagesDb {
            // The volatile field is read again inside the lock so that concurrent first callers
            // build a single instance, and the application context is used so that no activity is
            // held.
            return INSTANCE ?: synchronized(PendingMessagesDb::class.java) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PendingMessagesDb::class.java,
                    "pending_messages.db"
                )
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
