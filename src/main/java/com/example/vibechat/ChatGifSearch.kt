/*
 * Builds Tenor and GIPHY search URLs, fetches both at once through the shared OkHttp client, and
 * pulls GIF URLs out of each JSON reply. search starts two fetches. Each fetch's callback stores
 * its provider's list under a shared lock, and whichever callback arrives second merges both lists
 * and delivers the result. Network, status and parse errors all become an empty list, so both
 * halves always report back. nextLimit lets a caller grow the per-provider limit before searching
 * again.
 */
package com.example.vibechat

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import okhttp3.Request
import org.json.JSONObject

/**
 * GIF search over Tenor and GIPHY at once. Limits are per provider (see ChatGifConstants).
 */
object ChatGifSearch {

    /**
     * The encoded query is appended straight after the base URL, so the base has to end exactly
     * where the query value belongs.
     */
    @JvmStatic
    fun tenorSearchUrl(query: String, limit: Int): String =
        ChatGifConstants.TENOR_SEARCH_BASE_URL + encode(query) +
            "&key=" + ChatGifConstants.TENOR_PUBLIC_KEY +
            "&limit=" + limit +
            ChatGifConstants.TENOR_SEARCH_TAIL

    @JvmStatic
    fun giphySearchUrl(query: String, limit: Int): String =
        ChatGifConstants.GIPHY_SEARCH_BASE_URL + ChatGifConstants.GIPHY_API_KEY +
            "&q=" + encode(query) +
            "&limit=" + limit +
            ChatGifConstants.GIPHY_SEARCH_TAIL

    /**
     * The limit after one "more" press: one step up, never above the maximum.
     */
    @JvmStatic
    fun nextLimit(currentLimit: Int): Int =
        (currentLimit + ChatGifConstants.GIF_LOAD_STEP_PER_PROVIDER)
            .coerceAtMost(ChatGifConstants.GIF_MAX_LIMIT_PER_PROVIDER)

    /** results[i].media[0].gif.url */
    @JvmStatic
    fun parseTenor(body: String): List<String> {
        // A missing results array gives an empty list. A body that is not valid JSON throws here,
        // and fetch catches that.
        val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
        val urls = mutableListOf<String>()
        for (i in 0 until results.length()) {
            // Entries without a media array are skipped, and only the first media entry's GIF URL
            // is read.
            val media = results.optJSONObject(i)?.optJSONArray(ChatGifConstants.KEY_TENOR_MEDIA) ?: continue
            val url = media.optJSONObject(0)
                ?.optJSONObject(ChatGifConstants.KEY_TENOR_GIF)
                ?.optString("url").orEmpty()
            // A missing object anywhere along the path becomes an empty string through orEmpty, so
            // such entries are dropped rather than added as blanks.
            if (url.isNotBlank()) urls.add(url)
        }
        return urls
    }

    /** data[i].images.fixed_width.url */
    @JvmStatic
    fun parseGiphy(body: String): List<String> {
        val data = JSONObject(body).optJSONArray("data") ?: return emptyList()
        val urls = mutableListOf<String>()
        for (i in 0 until data.length()) {
            val url = data.optJSONObject(i)
                ?.optJSONObject(ChatGifConstants.KEY_GIPHY_IMAGES)
                ?.optJSONObject(ChatGifConstants.KEY_GIPHY_FIXED_WIDTH)
                ?.optString("url").orEmpty()
            if (url.isNotBlank()) urls.add(url)
        }
        return urls
    }

    /**
     * Tenor results first, then GIPHY's, without repeats.
     */
    @JvmStatic
    fun merge(tenor: List<String>, giphy: List<String>): List<String> = (tenor + giphy).distinct()

    /**
     * Queries both providers with [limitPerProvider] each and calls [onResult] once, on an OkHttp
     * thread, with the merged URLs. A provider that fails contributes nothing.
     */
    @JvmStatic
    fun search(query: String, limitPerProvider: Int, onResult: (List<String>) -> Unit) {
        var tenor: List<String>? = null
        var giphy: List<String>? = null
        val lock = Any()

        // Each provider's callback calls finish exactly once. The first caller stores its list and
        // gets null back. The second sees both lists set and merges them, so onResult runs exactly
        // once.
        fun finish(fromTenor: Boolean, urls: List<String>) {
            val merged = synchronized(lock) {
                if (fromTenor) tenor = urls else giphy = urls
                val t = tenor
                val g = giphy
                if (t != null && g != null) merge(t, g) else null
            }
            if (merged != null) onResult(merged)
        }

        // Both requests are enqueued without waiting, and their callbacks may run on different
        // threads in either order.
        fetch(tenorSearchUrl(query, limitPerProvider), ::parseTenor) { finish(true, it) }
        fetch(giphySearchUrl(query, limitPerProvider), ::parseGiphy) { finish(false, it) }
    }

    private fun fetch(url: String, parse: (String) -> List<String>, onDone: (List<String>) -> Unit) {
        val request = Request.Builder().url(url).get().build()
        // Every outcome reaches onDone exactly once: a network failure or a non-2xx status gives
        // an empty list. The body is read and the response closed before parsing starts.
        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                onFailure = { _, _ -> onDone(emptyList()) },
                onResponse = { _, response ->
                    val body = response.body?.string().orEmpty()
                    val successful = response.isSuccessful
                    response.close()
                    val urls = if (successful) {
                        // A parse error, such as a body that is not JSON, becomes an empty list so
                        // that finish is still reached.
                        try {
                            parse(body)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    } else {
                        emptyList()
                    }
                    onDone(urls)
                }
            )
        )
    }

    /**
     * Uses form encoding, so spaces become '+', e.g. "funny cat" becomes "funny+cat".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
}
