/*
 * Sends "user is active" POST requests to the backend with the signed-in email, which is read from
 * auth preferences. updateActivity sends only when at least two minutes have passed since the last
 * recorded send, while forceUpdateActivity always sends. Both run the blocking call on the IO
 * dispatcher. They store the send time only when the call returns without throwing, even if the
 * status was unsuccessful.
 */
package com.example.vibechat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object UserActivityTracker {
    private const val PREFS_NAME = "user_activity_prefs"
    private const val KEY_LAST_UPDATE = "last_activity_update"
    private const val UPDATE_INTERVAL_MS = 2 * 60 * 1000L // 2 минуты

    /**
     * The 10-second connect and read timeouts make a stalled request throw, so it is logged
     * instead of holding the coroutine indefinitely.
     */
    private val client = ChatHttpClients.newClient().newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Обновляет время последней активности пользователя
     */
    fun updateActivity(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing email means nobody is signed in, so nothing is sent and the stored time is
        // left unchanged.
        val email = getUserEmail(context) ?: return

        // The default of 0 makes the first call always send, because the current time minus 0 far
        // exceeds 120000.
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0)
        val currentTime = System.currentTimeMillis()

        // Обновляем только если прошло не меньше UPDATE_INTERVAL_MS
        if (currentTime - lastUpdate >= UPDATE_INTERVAL_MS) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    sendActivityUpdate(email)
                    // currentTime is captured before launch. If two calls arrive before the first
                    // request finishes, both pass the check and both send.
                    prefs.edit().putLong(KEY_LAST_UPDATE, currentTime).apply()
                } catch (e: Exception) {
                    android.util.Log.e("UserActivityTracker", "Failed to update activity", e)
                }
            }
        }
    }

    /**
     * Принудительно обновляет активность
     */
    fun forceUpdateActivity(context: Context) {
        val email = getUserEmail(context) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                sendActivityUpdate(email)
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                    .apply()
            } catch (e: Exception) {
                android.util.Log.e("UserActivityTracker", "Failed to force update activity", e)
            }
        }
    }

    // Синхронно отправляет email пользователя на сервер
    private fun sendActivityUpdate(email: String) {
        val json = JSONObject().apply {
            put("email", email)
        }

        val body = json.toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("https://app-backend.example/api/users/update-activity")
            .post(body)
            .build()

        // A non-success status is only logged and does not throw, so callers still record the
        // timestamp.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                android.util.Log.d("UserActivityTracker", "Activity updated successfully")
            } else {
                android.util.Log.w("UserActivityTracker", "Failed to update activity: ${response.code}")
            }
        }
    }

    private fun getUserEmail(context: Context): String? {
        return context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            .getString("user_email", null)
    }
}
