/*
 * Holds one chat-list row as private constructor values and exposes them through getter functions
 * with snake_case names. chatType and lastSenderId have no getter. Every value is fixed once the
 * row is built.
 */
package com.example.vibechat.chats

/**
 * One row of the chat list. ChatsCacheHelper builds it positionally; chatType and lastSenderId
 * are passed as "" there.
 */
class Chat(
    private val chatId: String,
    private val chatName: String,
    private val chatType: String,
    private val lastSenderId: String,
    private val peerEmail: String,
    private val profileImage: String,
    private val lastMessage: String,
    private val lastMessageType: String,
    private val unreadCount: Int,
    private val lastMessageDate: String,
    private val serverBacked: Boolean
) {
    fun chat_id(): String = chatId

    fun chat_name(): String = chatName

    /**
     * Returns peerEmail under the name chat_email.
     */
    fun chat_email(): String = peerEmail

    fun profile_image(): String = profileImage

    fun last_message(): String = lastMessage

    fun last_message_type(): String = lastMessageType

    fun unread_count(): Int = unreadCount

    fun last_message_date(): String = lastMessageDate

    fun is_server_backed(): Boolean = serverBacked
}
