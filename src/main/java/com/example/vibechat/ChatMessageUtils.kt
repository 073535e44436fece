/*
 * Turns ISO-8601 timestamps into local "dd.MM.yyyy HH:mm" text. The two public methods differ only
 * in what they return for a null or blank value.
 */
package com.example.vibechat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ChatMessageUtils {

    /** "—" for a missing date; an ISO-8601 instant as "dd.MM.yyyy HH:mm" in the device time zone. */
    @JvmStatic
    fun formatAdminDate(value: String?): String {
        if (value.isNullOrBlank()) return "—"
        return formatDate(value)
    }

    /** "" for a missing date, otherwise the same form as formatAdminDate. */
    @JvmStatic
    fun formatLastSeen(value: String?): String {
        if (value.isNullOrBlank()) return ""
        return formatDate(value)
    }

    // Text that is not an ISO-8601 instant is returned as it came.
    private fun formatDate(value: String): String {
        return try {
            // Instant.parse needs a trailing Z or offset. For example, an instant at 10:00Z prints
            // with 13:00 on a device in UTC+3. The formatter is rebuilt on each call, so a time
            // zone change takes effect at once.
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(value.trim()))
        } catch (_: Exception) {
            value
        }
    }
}
