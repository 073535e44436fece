/*
 * Reads, combines and shares the app's diagnostic text. It keeps a crash report beside
 * FullLogger's log file, gives a tail of that log for on-screen preview, and writes one combined
 * text file that a FileProvider exposes to a share chooser. Reads fall back to empty text instead
 * of throwing, so callers can show or send whatever exists. Writing the shared file can throw, and
 * shareLogs turns any such failure into a toast.
 */
package com.example.vibechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * The crash and log files behind the settings and admin log screens. Files to share are written
 * under cacheDir/logs, the folder the FileProvider serves.
 */
object AppLogUtils {
    private const val CRASH_FILE = "last_crash.txt"
    private const val SHARE_DIR = "logs"
    private const val SHARE_FILE = "vibechat_logs.txt"
    private const val PREVIEW_MAX_LINES = 200

    /**
     * Replaces the stored crash with [text]. Called from the Application's crash handler.
     */
    @JvmStatic
    fun saveCrash(context: Context, text: String) {
        // Failures are swallowed so a write error cannot escape from the crash handler.
        try {
            val file = crashFile(context)
            // Creates the folder FullLogger's file lives in, in case nothing has created it yet.
            file.parentFile?.mkdirs()
            file.writeText(text, Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    /**
     * The last stored crash, or "" when there is none.
     */
    @JvmStatic
    fun readLastCrash(context: Context): String = readOrEmpty(crashFile(context))

    /**
     * The last lines of FullLogger's file, or "" when nothing was logged.
     */
    @JvmStatic
    fun readLogPreview(context: Context): String {
        val lines = readOrEmpty(FullLogger.logFile(context)).lines()
        return lines.takeLast(PREVIEW_MAX_LINES).joinToString("\n")
    }

    @JvmStatic
    fun createTempLogFile(context: Context, name: String, text: String): File {
        val file = File(shareDir(context), name)
        file.writeText(text, Charsets.UTF_8)
        return file
    }

    /**
     * One file with FullLogger's log followed by the last crash.
     */
    @JvmStatic
    fun createLogFile(context: Context): File {
        val log = readOrEmpty(FullLogger.logFile(context))
        val crash = readLastCrash(context)
        val text = buildString {
            append("=== Log ===\n")
            // Blank sections print "-" so both headers always have a body.
            append(log.ifBlank { "-" })
            append("\n\n=== Last crash ===\n")
            append(crash.ifBlank { "-" })
            append('\n')
        }
        return createTempLogFile(context, SHARE_FILE, text)
    }

    /**
     * Shares the file from [createLogFile] with a subject and a text body (settings and admin logs).
     */
    @JvmStatic
    fun shareLogs(activity: Activity) {
        try {
            val file = createLogFile(activity)
            // The authority has to equal the one the app's FileProvider is declared with;
            // otherwise getUriForFile throws and the toast below is shown.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_send_logs_subject))
                putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.settings_send_logs_body))
                // Lets the app picked in the chooser read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.settings_send_logs_title)))
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.settings_send_logs_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun crashFile(context: Context): File {
        // Same folder as FullLogger's log, so both are found from one path.
        return File(FullLogger.logFile(context).parentFile, CRASH_FILE)
    }

    private fun shareDir(context: Context): File {
        return File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
    }

    /**
     * Missing or unreadable files read as "" and never throw.
     */
    private fun readOrEmpty(file: File): String {
        return try {
            if (file.exists()) file.readText(Charsets.UTF_8) else ""
        } catch (_: Exception) {
            ""
        }
    }
}
