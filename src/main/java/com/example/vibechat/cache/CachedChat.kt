package com.example.vibechat.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity representing a cached chat
 */
@Entity(tableName = "cached_chats")
data class CachedChat(
    @PrimaryKey val chatId: String,
    val peerEmail: String,
    val peerUsername: String?,
    val peerAvatarUrl: String?,
    val lastMessage: String?,
    val lastMessageTime: Long,
    val unreadCount: Int,
    val isPinned: Boolean,
    val updatedAt: Long
)
