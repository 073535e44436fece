/*
 * Adapts three plain Kotlin lambdas to Cloudinary's UploadCallback interface, so callers pass
 * functions instead of writing an anonymous class. Start, success and error events go straight to
 * their lambda. The reschedule event is the only one that calls into MediaManager before calling a
 * lambda.
 */
package com.example.vibechat

import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback

/**
 * Builds a Cloudinary UploadCallback from lambdas. Progress events are ignored; a rescheduled upload
 * (Cloudinary waits for the network) is cancelled and reported as an error, so the caller's own
 * offline queue takes over.
 */
object ChatUploadCallbacks {
    @JvmStatic
    fun create(
        onStart: (String?) -> Unit,
        onSuccess: (String?, Map<*, *>?) -> Unit,
        onError: (String?, ErrorInfo?) -> Unit,
    ): UploadCallback {
        // Distinct local names keep each override's call aimed at the caller's lambda and not at
        // the override of the same name.
        val startHandler = onStart
        val successHandler = onSuccess
        val errorHandler = onError
        return object : UploadCallback {
            override fun onStart(requestId: String?) = startHandler(requestId)

            override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) = Unit

            override fun onSuccess(requestId: String?, resultData: Map<*, *>?) = successHandler(requestId, resultData)

            override fun onError(requestId: String?, error: ErrorInfo?) = errorHandler(requestId, error)

            override fun onReschedule(requestId: String?, error: ErrorInfo?) {
                // The request is cancelled first so Cloudinary stops its own retry. A null id
                // skips the cancel, but the error is still reported.
                requestId?.let { MediaManager.get().cancelRequest(it) }
                errorHandler(requestId, error)
            }
        }
    }
}
