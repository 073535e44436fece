/*
 * Keeps the last reported block in its own shared preferences file as email, reason and section;
 * each save replaces all three together.
 */
package com.example.vibechat

import android.content.Context

/**
 * The last block the server reported (account or device), kept so LoginActivity can show the
 * notice and the contact-admin button.
 */
object BlockedAccessStore {
    private const val PREFS_NAME = "blocked_access_prefs"
    private const val KEY_EMAIL = "blocked_email"
    private const val KEY_REASON = "blocked_reason"
    private const val KEY_SECTION = "blocked_section"

    @JvmStatic
    fun save(context: Context, email: String, reason: String?, section: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_REASON, reason)
            .putString(KEY_SECTION, section)
            .apply()
    }

    @JvmStatic
    fun getEmail(context: Context): String {
        return prefs(context).getString(KEY_EMAIL, null).orEmpty()
    }

    @JvmStatic
    fun getReason(context: Context): String? {
        // Blank reasons become null so callers test only for null, while a missing email or
        // section reads as "".
        return prefs(context).getString(KEY_REASON, null)?.takeIf { it.isNotBlank() }
    }

    @JvmStatic
    fun getSection(context: Context): String {
        return prefs(context).getString(KEY_SECTION, null).orEmpty()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
