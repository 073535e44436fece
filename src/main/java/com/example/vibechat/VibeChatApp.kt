/*
 * Sets up process-wide services when the application starts: the session store and the file logger
 * first, then a crash handler, Cloudinary's MediaManager, and a background cache cleanup. It also
 * supplies WorkManager's configuration through Configuration.Provider. The crash handler records
 * each uncaught exception through AppLogUtils and FullLogger, then passes it to the handler that
 * was installed before it.
 */
package com.example.vibechat

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import com.cloudinary.android.MediaManager
import com.example.vibechat.cache.CacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VibeChatApp : Application(), Configuration.Provider {

    companion object {
        private const val TAG = "VibeChatApp"
    }

    // WorkManager initialises itself from this on first use (no startup provider is merged in).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ServerSessionStore.init(this)
        // The logger is initialised before the crash handler is installed, so a crash at any later
        // point can reach the log file.
        FullLogger.init(this)
        installCrashHandler()
        initMediaManager()
        // The cleanup runs on the IO dispatcher in a scope tied to nothing, so startup does not
        // wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            CacheManager.cleanOldCache(this@VibeChatApp)
        }
    }

    private fun installCrashHandler() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // A handler from an earlier Application of this process is replaced, not wrapped.
        val previous = if (current is CrashHandler) current.previous else current
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(applicationContext, previous))
    }

    private fun initMediaManager() {
        // Signed uploads (voice, chat images, the queue) need the key pair; the profile photo goes unsigned.
        val config = mutableMapOf<String, Any>(
            "cloud_name" to getString(R.string.cloudinary_cloud_name),
            "api_key" to getString(R.string.cloudinary_api_key),
            "api_secret" to getString(R.string.cloudinary_api_secret)
        )
        System.getProperty("vibechat.server")?.takeIf { it.isNotBlank() }?.let {
            config["upload_prefix"] = it.trimEnd('/')
        }
        try {
            MediaManager.init(this, config)
        } catch (e: IllegalStateException) {
            // Already initialised in this process.
            Log.d(TAG, "MediaManager already initialised")
        }
    }

    /**
     * Stores the stack trace for AppLogUtils.readLastCrash, then hands the crash on.
     */
    private class CrashHandler(
        private val context: Context,
        val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // All recording happens inside one catch of Throwable, so a failure while saving never
            // prevents the hand-off below.
            try {
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                AppLogUtils.saveCrash(
                    context,
                    "$time thread=${thread.name}\n${Log.getStackTraceString(error)}"
                )
                FullLogger.e(TAG, "Uncaught exception in ${thread.name}", error)
            } catch (_: Throwable) {
            }
            // When there is no previous handler, the exception is only recorded here.
            previous?.uncaughtException(thread, error)
        }
    }
}
