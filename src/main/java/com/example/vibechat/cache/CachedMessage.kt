package com.example.vibechat.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity representing a cached message
 */
@Entity(tableName = "cached_messages")
data class CachedMessage(
    @PrimaryKey val messageId: String,
    val chatId: String,
    val senderEmail: String,
    val text: String?,
    val messageType: String,
    val attachmentUrl: String?,
    val timestamp: Long,
    val isOwn: Boolean,
    val status: String,
    val replyToId: String?,
    val reaction: String?,
    val isEdited: Boolean = false,
    val updatedAt: Long
)
