/*
 * Uploads a recorded voice file to Cloudinary and sends a chat message pointing at it. When
 * offline, the file is queued and no upload is started. Otherwise a raw upload is dispatched: its
 * start shows a toast, and a success with a secure_url sends a message with that URL and the
 * duration, then triggers a push. On error the file is queued only if the network is gone by then.
 * Every branch ends with onCleanup.
 */
package com.example.vibechat

import android.app.Activity
import android.net.Uri
import com.cloudinary.android.MediaManager

/**
 * Flow загрузки голосовых сообщений в Cloudinary: проверка сети (при
 * недоступности - в очередь), загрузка, отправка сообщения.
 */
object ChatVoiceUploadFlow {
    
    /**
     * Колбэк для отправки сообщения - abstraction слоя сообщений.
     */
    fun interface SendMessageFunc {
        /**
         * Implementations receive an empty message, null image and GIF URLs, and the uploaded
         * voice URL; upload ignores the returned String.
         */
        fun send(
            chatId: String,
            message: String,
            date: String,
            imageUrl: String?,
            voiceUrl: String,
            voiceDuration: Long,
            gifUrl: String?,
        ): String
    }
    
    /**
     * Загружает голосовое сообщение. Если интернета нет - добавляет в очередь.
     */
    @JvmStatic
    fun upload(
        activity: Activity,
        fileUri: Uri,
        duration: Long,
        chatId: String,
        onForceScroll: Runnable,
        onRefresh: Runnable,
        onCleanup: Runnable,
        sendMessage: SendMessageFunc,
    ) {
        if (!ChatNetworkUtils.isNetworkAvailable(activity)) {
            // The queue keeps the local URI as a string together with the duration, so it can be
            // uploaded later.
            ChatQueueUiUtils.enqueueVoiceAndRefresh(
                activity,
                chatId,
                fileUri.toString(),
                duration,
                { onForceScroll.run() },
                { onRefresh.run() },
            )
            onCleanup.run()
            return
        }
        MediaManager.get().upload(fileUri)
            .option("resource_type", "raw")
            .callback(
                ChatUploadCallbacks.create(
                    { _ -> ChatToastUiUtils.showSendingVoice(activity) },
                    { _, result ->
                        if (result != null && result["secure_url"] != null) {
                            sendMessage.send(
                                chatId,
                                "",
                                ChatDateTimeUtils.nowMessageDate(),
                                null,
                                result["secure_url"].toString(),
                                duration,
                                null,
                            )
                            ChatPushNotifier.triggerVoiceNotification(activity, chatId)
                        }
                        // Runs even when secure_url is missing, in which case nothing is sent and
                        // nothing is queued.
                        onCleanup.run()
                    },
                    { _, _ -> onUploadError(activity, chatId, fileUri, duration, onCleanup, onForceScroll, onRefresh) }
                )
            )
            .dispatch()
    }
    
    private fun onUploadError(
        activity: Activity,
        chatId: String,
        fileUri: Uri,
        duration: Long,
        onCleanup: Runnable,
        onForceScroll: Runnable,
        onRefresh: Runnable,
    ) {
        // Network is checked again at failure time; if it is still available, the recording is
        // neither queued nor retried.
        if (!ChatNetworkUtils.isNetworkAvailable(activity)) {
            ChatQueueUiUtils.enqueueVoiceAndRefresh(
                activity,
                chatId,
                fileUri.toString(),
                duration,
                { onForceScroll.run() },
                { onRefresh.run() },
            )
        }
        onCleanup.run()
    }
}
