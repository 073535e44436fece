/*
 * Assembles a JSON object of device facts: build maker, model, OS release, app version name, a
 * random token kept per install, and a SHA-256 hex digest of ANDROID_ID. Every value is a string,
 * and missing values become empty strings rather than nulls. The object therefore always carries
 * the same six keys.
 */
package com.example.vibechat

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Describes this device for the login request and the admin devices screen.
 */
object DeviceFingerprintPayload {
    private const val PREFS_NAME = "device_fingerprint_prefs"
    private const val KEY_DEVICE_TOKEN = "device_token"

    @JvmStatic
    fun create(context: Context): JSONObject {
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("androidVersion", Build.VERSION.RELEASE.orEmpty())
            .put("appVersion", appVersion(context))
            .put("deviceToken", deviceToken(context))
            .put("androidIdHash", androidIdHash(context))
    }

    private fun appVersion(context: Context): String {
        return try {
            // Any lookup failure, including an unknown package name, yields "". A null versionName
            // yields "" as well.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    // Made once per install and kept, so the server sees the same token on every login.
    private fun deviceToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_DEVICE_TOKEN, null)
        // A blank stored value counts as absent and is replaced with a new token.
        if (!stored.isNullOrBlank()) return stored
        val token = UUID.randomUUID().toString()
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next call reads this same token.
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
        return token
    }

    // "" when the system gives no ANDROID_ID.
    private fun androidIdHash(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (androidId.isNullOrBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned (-1
        // gives "ff"), so the 32-byte digest becomes a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
