/*
 * Writes debug and error lines both to Logcat and, once init has set the target file, to a text
 * file in the app's private files directory. Each file line holds a timestamp, a level letter, the
 * tag and the message, followed by the stack trace when one is given. File writes are serialized
 * by the object's lock, so lines from different threads do not interleave.
 */
package com.example.vibechat

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs to Logcat and appends every line to filesDir/logs/app.log, the file AppLogUtils reads and
 * shares. Lines written before init reach Logcat only.
 */
object FullLogger {
    private const val LOG_DIR = "logs"
    private const val LOG_FILE = "app.log"

    /**
     * Volatile so a file set by init on the main thread is seen by logging calls on other threads.
     */
    @Volatile
    private var logFile: File? = null

    @JvmStatic
    fun init(context: Context) {
        logFile = logFile(context)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        append("D", tag, msg, null)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        append("E", tag, msg, t)
    }

    /**
     * The log file of this app (it may not exist yet).
     */
    @JvmStatic
    fun logFile(context: Context): File {
        return File(File(context.filesDir, LOG_DIR), LOG_FILE)
    }

    @Synchronized
    private fun append(level: String, tag: String, msg: String, t: Throwable?) {
        // Before init the file step is skipped, but Logcat output has already happened in the
        // caller.
        val file = logFile ?: return
        try {
            file.parentFile?.mkdirs()
            // The formatter is built on every call, so no formatter instance is shared across
            // threads.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            val line = buildString {
                append(time).append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n')
                if (t != null) append(Log.getStackTraceString(t)).append('\n')
            }
            // appendText opens the file in append mode and closes it again for each line, so no
            // handle stays open between calls.
            file.appendText(line, Charsets.UTF_8)
        } catch (_: Exception) {
            // Logging must never break the caller.
        }
    }
}
