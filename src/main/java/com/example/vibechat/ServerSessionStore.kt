/*
 * Stores and reads the signed-in email and username in private SharedPreferences. Every read goes
 * straight to the preferences, so a save or clear is seen by the next call. Activities pass their
 * own Context. currentEmail serves callers that have no Context, using the application context
 * captured by init, which VibeChatApp calls at startup.
 */
package com.example.vibechat

import android.content.Context

/**
 * The signed-in account, kept in the "auth_prefs" preferences. An empty email means no one is
 * signed in.
 */
object ServerSessionStore {
    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_EMAIL = "user_email"
    private const val KEY_USERNAME = "user_username"

    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        // The application context is kept rather than the caller's, so an activity passed here is
        // not held. The given context is used only if applicationContext is null.
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getEmail(context: Context): String {
        // The email is trimmed on read as well as on save, and a missing key gives "".
        return prefs(context).getString(KEY_EMAIL, null).orEmpty().trim()
    }

    @JvmStatic
    fun getUsername(context: Context): String? {
        // A blank username is returned as null, the same as a missing one.
        return prefs(context).getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }
    }

    @JvmStatic
    fun isLoggedIn(context: Context): Boolean = getEmail(context).isNotBlank()

    @JvmStatic
    fun save(context: Context, email: String, username: String?) {
        // apply() writes to disk in the background but updates the in-memory values at once, so
        // isLoggedIn right after save is true.
        prefs(context).edit()
            .putString(KEY_EMAIL, email.trim())
            .putString(KEY_USERNAME, username)
            .apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_EMAIL)
            .remove(KEY_USERNAME)
            .apply()
    }

    /** The signed-in email, read through the context given to init; "" before init. */
    @JvmStatic
    fun currentEmail(): String {
        val context = appContext ?: return ""
        return getEmail(context)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
