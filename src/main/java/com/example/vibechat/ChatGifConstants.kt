/*
 * Holds paging sizes for GIF searches per provider, the pieces for building Tenor and GIPHY search
 * URLs, and JSON and upload resource-type keys.
 */
package com.example.vibechat

/**
 * Константы для работы с GIF-анимациями (из Tenor и GIPHY API).
 */
object ChatGifConstants {
    /**
     * Result counts per provider: initial request size, growth step, and ceiling.
     */
    const val GIF_INITIAL_LIMIT_PER_PROVIDER = 30
    const val GIF_LOAD_STEP_PER_PROVIDER = 20
    const val GIF_MAX_LIMIT_PER_PROVIDER = 100
    
    /**
     * A search URL is this base, then the query, then the tail, so the query must be URL-encoded.
     */
    const val TENOR_SEARCH_BASE_URL = "https://g.tenor.com/v1/search?q="
    const val TENOR_SEARCH_TAIL = "&contentfilter=off&media_filter=minimal"
    const val TENOR_PUBLIC_KEY = "YOUR_TENOR_API_KEY"
    
    const val GIPHY_SEARCH_BASE_URL = "https://api.giphy.com/v1/gifs/search?api_key="
    const val GIPHY_SEARCH_TAIL = "&rating=r&lang=ru"
    const val GIPHY_API_KEY = "YOUR_GIPHY_API_KEY"
    
    // Ключи для парсинга JSON ответов
    const val KEY_TENOR_MEDIA = "media"
    const val KEY_TENOR_GIF = "gif"
    const val KEY_SECURE_URL = "secure_url"
    const val KEY_RESOURCE_TYPE = "resource_type"
    const val KEY_GIPHY_IMAGES = "images"
    const val KEY_GIPHY_FIXED_WIDTH = "fixed_width"
    
    const val RESOURCE_TYPE_VIDEO = "video"
    /**
     * Audio uploads use the raw type, matching the literal in ChatVoiceUploadFlow.
     */
    const val RESOURCE_TYPE_AUDIO = "raw"
}
