/*
 * Builds JSON push requests for a voice message or an admin support message and hands them to
 * ServerChatsApi.triggerPush, with nothing returned to the caller. The voice request always uses
 * the stored session email as sender, while the admin one uses it only when no sender is given.
 */
package com.example.vibechat

import android.content.Context
import com.example.vibechat.chats.ServerChatsApi
import org.json.JSONObject

/**
 * Asks the server to send a push notification. Fire-and-forget.
 */
object ChatPushNotifier {

    /**
     * The peer is not known here, so receiverEmail stays empty and the server resolves the other
     * member of chatId.
     */
    @JvmStatic
    fun triggerVoiceNotification(context: Context, chatId: String) {
        val payload = JSONObject()
            .put("type", "voice")
            .put("receiverEmail", "")
            .put("senderEmail", ServerSessionStore.getEmail(context).trim())
            .put("chatId", chatId)
        ServerChatsApi.triggerPush(payload)
    }

    @JvmStatic
    fun triggerAdminSupportMessageNotification(
        context: Context,
        receiverEmail: String,
        senderEmail: String,
        topic: String,
        message: String,
    ) {
        // A blank senderEmail, e.g. " ", is replaced by the trimmed session email. Any other value
        // is sent as given, without trimming.
        val payload = JSONObject()
            .put("type", "admin_support")
            .put("receiverEmail", receiverEmail)
            .put("senderEmail", senderEmail.ifBlank { ServerSessionStore.getEmail(context).trim() })
            .put("topic", topic)
            .put("message", message)
        ServerChatsApi.triggerPush(payload)
    }
}
