/*
 * Formats the current instant in UTC with millisecond precision, giving the message date string
 * the server expects.
 */
package com.example.vibechat

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object ChatDateTimeUtils {
    /**
     * An Instant has no calendar fields of its own, so the zone is required to format it, and
     * using UTC keeps the literal Z accurate.
     */
    private val MESSAGE_DATE_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * The current time as the message date the server expects, e.g. 2026-12-15T10:00:00.000Z.
     */
    @JvmStatic
    fun nowMessageDate(): String = MESSAGE_DATE_FORMAT.format(Instant.now())
}
