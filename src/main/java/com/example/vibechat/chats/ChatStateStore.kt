/*
 * Keeps per-chat pinned, archived and deleted state in one preferences file, each under a key
 * built from the kind, the trimmed owner and the chat id. Pinned and archived are booleans that
 * default to false. Deleted is stored as the chat's last message date at the time of deletion.
 * shouldHideDeletedServerChat hides the chat while no later date has arrived, and
 * reconcileDeletedServerChat removes the mark once one has. Dates are compared as instants parsed
 * by java.time.Instant.
 */
package com.example.vibechat.chats

import android.content.Context
import java.time.Instant

/**
 * Local pin / archive / delete state of chats, per signed-in owner (the session email) and chat
 * id, in SharedPreferences.
 */
object ChatStateStore {
    private const val PREFS_NAME = "chat_state_prefs"

    @JvmStatic
    fun isArchived(context: Context, owner: String, chatId: String): Boolean {
        return prefs(context).getBoolean(key("archived", owner, chatId), false)
    }

    @JvmStatic
    fun isPinned(context: Context, owner: String, chatId: String): Boolean {
        return prefs(context).getBoolean(key("pinned", owner, chatId), false)
    }

    @JvmStatic
    fun setArchived(context: Context, owner: String, chatId: String, value: Boolean) {
        prefs(context).edit().putBoolean(key("archived", owner, chatId), value).apply()
    }

    @JvmStatic
    fun setPinned(context: Context, owner: String, chatId: String, value: Boolean) {
        prefs(context).edit().putBoolean(key("pinned", owner, chatId), value).apply()
    }

    /** Hides the chat; the last message date at deletion is kept to notice newer messages. */
    @JvmStatic
    fun markDeleted(context: Context, owner: String, chatId: String, lastMessageDate: String) {
        // A second deletion overwrites the earlier date. A date that cannot be parsed is still
        // stored, and it then counts as older than any readable date.
        prefs(context).edit().putString(key("deleted", owner, chatId), lastMessageDate).apply()
    }

    /** True while a deletion is stored and the chat has no message newer than it. */
    @JvmStatic
    fun shouldHideDeletedServerChat(context: Context, owner: String, chatId: String, lastMessageDate: String): Boolean {
        // With no deletion mark, the chat is never hidden.
        val deletedAt = prefs(context).getString(key("deleted", owner, chatId), null) ?: return false
        // Equal dates are not newer, so a chat whose last message is the one seen at deletion
        // stays hidden.
        return !isNewer(lastMessageDate, deletedAt)
    }

    /** A message newer than the one stored at deletion clears the deletion, so the chat returns. */
    @JvmStatic
    fun reconcileDeletedServerChat(context: Context, owner: String, chatId: String, lastMessageDate: String) {
        val prefs = prefs(context)
        val deletedKey = key("deleted", owner, chatId)
        val deletedAt = prefs.getString(deletedKey, null) ?: return
        // Only a strictly later date removes the mark. An equal or unparseable date leaves it in
        // place.
        if (isNewer(lastMessageDate, deletedAt)) {
            prefs.edit().remove(deletedKey).apply()
        }
    }

    // An unreadable candidate date is never newer; an unreadable stored date (a chat deleted
    // before it had any message) is older than any readable one.
    private fun isNewer(candidate: String, stored: String): Boolean {
        val candidateMillis = parseMillis(candidate) ?: return false
        val storedMillis = parseMillis(stored) ?: return true
        // The comparison is strictly greater, so identical instants never count as newer.
        return candidateMillis > storedMillis
    }

    private fun parseMillis(value: String): Long? {
        return try {
            // Surrounding spaces are trimmed before parsing, and any parse failure gives null.
            Instant.parse(value.trim()).toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keys take the form "kind|owner|chatId". The owner is trimmed but the chat id is not, so an
     * owner with surrounding spaces shares keys with the bare owner.
     */
    private fun key(kind: String, owner: String, chatId: String): String = "$kind|${owner.trim()}|$chatId"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
