/*
 * Shows a short "sending voice" toast, posting to the UI thread so the method may be called from
 * any thread.
 */
package com.example.vibechat

import android.app.Activity
import android.widget.Toast

object ChatToastUiUtils {
    @JvmStatic
    fun showSendingVoice(activity: Activity) {
        activity.runOnUiThread {
            Toast.makeText(activity, R.string.chat_sending_voice, Toast.LENGTH_SHORT).show()
        }
    }
}
