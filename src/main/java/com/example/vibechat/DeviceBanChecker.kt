/*
 * Runs a one-shot device ban check. It builds this device's fingerprint, sends it through
 * ServerChatsApi.checkDevice, and turns the boolean answer into exactly one of two callbacks.
 * Request failures go to onError unchanged.
 */
package com.example.vibechat

import android.content.Context
import com.example.vibechat.chats.ServerChatsApi

object DeviceBanChecker {

    /** Asks the server whether this device is blocked. Callbacks run on an OkHttp thread. */
    @JvmStatic
    fun checkCurrentDevice(
        context: Context,
        onBlocked: (String?) -> Unit,
        onAllowed: () -> Unit,
        onError: (String) -> Unit
    ) {
        ServerChatsApi.checkDevice(
            DeviceFingerprintPayload.create(context),
            { blocked, reason ->
                if (blocked) onBlocked(reason) else onAllowed()
            },
            onError
        )
    }
}
