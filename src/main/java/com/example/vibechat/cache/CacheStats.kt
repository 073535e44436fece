package com.example.vibechat.cache

/**
 * Cache statistics
 */
data class CacheStats(
    val chatsCount: Int
)
