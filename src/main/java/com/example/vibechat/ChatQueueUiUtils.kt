/*
 * Queues a recorded voice message for sending, then after a short delay on the main thread asks
 * the screen to reload and scroll so the queued row shows up.
 */
package com.example.vibechat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.example.vibechat.queue.OfflineQueueManager

object ChatQueueUiUtils {
    // The row is inserted on OfflineQueueManager's executor, so the screen re-reads it a moment later.
    private const val REFRESH_DELAY_MS = 300L

    @JvmStatic
    fun enqueueVoiceAndRefresh(
        activity: Activity,
        chatId: String,
        localUri: String,
        duration: Long,
        onForceScroll: () -> Unit,
        onRefresh: () -> Unit,
    ) {
        // The application context outlives the Activity, which may finish before the queued work
        // runs.
        OfflineQueueManager.enqueueVoice(activity.applicationContext, chatId, localUri, duration)
        // Refresh runs before the scroll so the scroll sees the new row. The delay is a fixed
        // wait, not a signal from the queue.
        Handler(Looper.getMainLooper()).postDelayed({
            onRefresh()
            onForceScroll()
        }, REFRESH_DELAY_MS)
    }
}
