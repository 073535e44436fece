/*
 * Asks the chat server whether an email belongs to an admin, doing the network call on the IO
 * dispatcher. A blank email, any exception, or a reply without an isAdmin flag all give false.
 * isAdmin runs the same check on the email stored in the session store.
 */
package com.example.vibechat

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

object AdminAccess {
    @JvmStatic
    fun normalizeEmail(value: String?): String {
        // Null becomes an empty string, so "  Admin@X " gives "admin@x".
        return value.orEmpty().trim().lowercase()
    }

    @JvmStatic
    fun primaryAdminEmail(): String = "admin@chat-server.example"

    @JvmStatic
    suspend fun isAdminEmail(email: String?): Boolean {
        if (email.isNullOrBlank()) return false
        
        return withContext(Dispatchers.IO) {
            try {
                val baseUrl = "https://chat-server.example"
                val url = "$baseUrl/api/admin/check?userEmail=${URLEncoder.encode(email.trim(), "UTF-8")}"
                val request = Request.Builder().url(url).get().build()
                val response = ChatHttpClients.newClient().newCall(request).execute()
                // A missing body is read as an empty JSON object, which optBoolean below turns
                // into false.
                val raw = response.body?.string() ?: "{}"
                response.close()
                JSONObject(raw).optBoolean("isAdmin", false)
            } catch (e: Exception) {
                Log.e("AdminAccess", "Failed to check admin status for $email", e)
                false
            }
        }
    }

    @JvmStatic
    suspend fun isAdmin(context: Context): Boolean {
        return isAdminEmail(ServerSessionStore.getEmail(context))
    }
}
