/*
 * Watches one call session on the server by polling ServerCallApi.getCallSession from a Handler on
 * the main looper, and reports acceptance, ending and errors to a CallStateListener.
 * startMonitoring posts the first poll at once. Each reply then posts the next poll, until the
 * state is "ended" or five errors come in a row. stopMonitoring clears isPolling and pollRunnable,
 * so replies to polls already in flight fail the identity check in pollSessionState and are
 * ignored. acceptCall and endCall send one request each and log the result.
 */
package com.example.vibechat.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.vibechat.ServerCallApi

/**
 * Handles server synchronization for call state.
 * Uses polling to detect changes of the call session state.
 */
class CallServerSync(
    private val sessionId: String,
    private val userEmail: String
) {
    companion object {
        private const val TAG = "CallServerSync"
        /**
         * Used after an "accepted" reply, and after errors when monitoring began with isActiveCall
         * set.
         */
        private const val ACTIVE_POLL_INTERVAL_MS = 1500L  // 1.5s
        /**
         * Used after any state other than "accepted" or "ended", whatever isActiveCall was.
         */
        private const val IDLE_POLL_INTERVAL_MS = 3000L    // 3s
    }
    
    interface CallStateListener {
        fun onCallAccepted()
        fun onCallEnded(reason: String)
        fun onSyncError(error: String)
    }
    
    private var listener: CallStateListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var pollRunnable: Runnable? = null
    private var isPolling = false
    /**
     * Counts consecutive failed polls; any successful reply resets it to 0.
     */
    private var errorCount = 0
    private val maxErrors = 5
    
    /**
     * Start monitoring the call session for state changes.
     */
    fun startMonitoring(listener: CallStateListener, isActiveCall: Boolean = false) {
        this.listener = listener
        
        // A call made while polling only stores the new listener field and starts nothing new.
        if (isPolling) {
            return
        }
        
        isPolling = true
        // An object expression is used so that `this` inside run() is the runnable itself; it is
        // passed along as the token that later replies compare against pollRunnable.
        pollRunnable = object : Runnable {
            override fun run() {
                pollSessionState(this, listener, isActiveCall)
            }
        }
        
        // The first poll runs on the next loop turn, with no delay.
        handler.post(pollRunnable!!)
        Log.d(TAG, "Started monitoring session: $sessionId")
    }
    
    /**
     * Stop monitoring the call session.
     */
    fun stopMonitoring() {
        isPolling = false
        pollRunnable?.let { handler.removeCallbacks(it) }
        // Nulling the reference makes any later reply fail the `pollRunnable !== poller` check, so
        // a stopped or replaced poller cannot reschedule itself.
        pollRunnable = null
        Log.d(TAG, "Stopped monitoring")
    }
    
    /**
     * Accept an incoming call on the server.
     */
    fun acceptCall(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        ServerCallApi.acceptCall(
            sessionId = sessionId,
            userEmail = userEmail,
            onSuccess = {
                Log.d(TAG, "Call accepted")
                onSuccess()
            },
            onError = { error ->
                Log.e(TAG, "Failed to accept call: $error")
                onError(error)
            }
        )
    }
    
    /**
     * End the call on the server with a reason.
     */
    fun endCall(
        reason: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        ServerCallApi.endCall(
            sessionId = sessionId,
            userEmail = userEmail,
            endedReason = reason,
            onSuccess = {
                Log.d(TAG, "Call ended with reason: $reason")
                onSuccess()
            },
            onError = { error ->
                Log.e(TAG, "Failed to end call: $error")
                onError(error)
            }
        )
    }
    
    private fun pollSessionState(poller: Runnable, listener: CallStateListener, isActive: Boolean) {
        ServerCallApi.getCallSession(
            sessionId = sessionId,
            userEmail = userEmail,
            onSuccess = { session ->
                // An answer to a poll sent before stopMonitoring (or before a restart) is dropped.
                if (!isPolling || pollRunnable !== poller) return@getCallSession
                errorCount = 0
                
                when (session.state) {
                    "accepted" -> {
                        // This fires again on every poll that still returns "accepted", each 1.5 s
                        // apart.
                        listener.onCallAccepted()
                        scheduleNextPoll(poller, true)
                    }
                    "ended" -> {
                        listener.onCallEnded(session.endedReason.orEmpty())
                        // Stopping here posts no further poll; "ended" is terminal for this
                        // monitor.
                        stopMonitoring()
                    }
                    else -> {
                        // Continue polling
                        scheduleNextPoll(poller, false)
                    }
                }
            },
            onError = { error ->
                if (!isPolling || pollRunnable !== poller) return@getCallSession
                errorCount++
                listener.onSyncError(error)
                
                if (errorCount < maxErrors) {
                    // With maxErrors = 5, errors one to four reschedule; the fifth consecutive one
                    // stops monitoring after onSyncError has still been called.
                    scheduleNextPoll(poller, isActive)
                } else {
                    Log.e(TAG, "Too many errors, stopping sync")
                    stopMonitoring()
                }
            }
        )
    }
    
    private fun scheduleNextPoll(poller: Runnable, isActive: Boolean) {
        // Removing any queued copy first keeps at most one pending poll for this runnable on the
        // handler.
        handler.removeCallbacks(poller)
        val interval = if (isActive) ACTIVE_POLL_INTERVAL_MS else IDLE_POLL_INTERVAL_MS
        handler.postDelayed(poller, interval)
    }
    
    /**
     * Clean up resources.
     */
    fun cleanup() {
        stopMonitoring()
        // Dropping the listener lets the caller be collected; startMonitoring must be called again
        // to resume.
        listener = null
        Log.d(TAG, "Server sync cleaned up")
    }
}
