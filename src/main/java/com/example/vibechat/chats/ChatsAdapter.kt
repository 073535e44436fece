/*
 * Fills the chat list rows from a fixed list of Chat objects. A tap opens ChatActivity, and a long
 * press opens a pin, archive or delete menu. Every view is rewritten on each bind because rows are
 * recycled. The menu reads and writes ChatStateStore flags for the signed-in email and then calls
 * onChanged; the adapter never edits or reorders chats itself.
 */
package com.example.vibechat.chats

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.vibechat.ChatActivity
import com.example.vibechat.R
import com.example.vibechat.ServerSessionStore
import com.example.vibechat.databinding.ItemChatBinding
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The chat list rows. Pin / archive / delete change ChatStateStore, then onChanged redraws. */
class ChatsAdapter(
    private val chats: List<Chat>,
    private val onChanged: () -> Unit
) : RecyclerView.Adapter<ChatsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemChatBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemChatBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int = chats.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chat = chats[position]
        val context = holder.itemView.context
        val b = holder.binding

        b.chatNameTv.text = chat.chat_name()
        // The type is upper-cased first, so "image" and "IMAGE" both show the photo label. TEXT
        // and any unknown type fall through to the raw message text.
        b.lastMessageTv.text = when (chat.last_message_type().uppercase()) {
            "IMAGE" -> context.getString(R.string.chat_preview_photo)
            "VOICE" -> context.getString(R.string.chat_preview_voice)
            "GIF" -> context.getString(R.string.chat_preview_gif)
            else -> chat.last_message()
        }
        b.chatTimeTv.text = formatTime(chat.last_message_date())

        val unread = chat.unread_count()
        if (unread > 0) {
            b.unreadCountTv.text = unread.toString()
            b.unreadCountTv.visibility = View.VISIBLE
        } else {
            // Hiding the badge here matters because a recycled row may still show the previous
            // chat's count.
            b.unreadCountTv.visibility = View.GONE
        }

        if (chat.profile_image().isNotBlank()) {
            Glide.with(context)
                .load(chat.profile_image())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(b.chatAvatarIv)
        } else {
            // A recycled row may still hold the previous chat's picture.
            b.chatAvatarIv.setImageResource(R.drawable.default_avatar)
        }

        // The listener captures this bind's chat, so a tap opens ChatActivity with this row's id,
        // name, email and picture as extras under these exact keys.
        holder.itemView.setOnClickListener {
            context.startActivity(
                Intent(context, ChatActivity::class.java).apply {
                    putExtra("chatId", chat.chat_id())
                    putExtra("chatName", chat.chat_name())
                    putExtra("chatEmail", chat.chat_email())
                    putExtra("chatProfileImage", chat.profile_image())
                }
            )
        }

        holder.itemView.setOnLongClickListener {
            showActions(holder.itemView, chat)
            true
        }
    }

    private fun showActions(view: View, chat: Chat) {
        val context = view.context
        val owner = ServerSessionStore.getEmail(context).trim()
        val chatId = chat.chat_id()
        // Both flags are read once, when the menu opens. The labels and the toggles below use
        // these same values, so choosing Pin on an unpinned chat stores true.
        val pinned = ChatStateStore.isPinned(context, owner, chatId)
        val archived = ChatStateStore.isArchived(context, owner, chatId)
        val actions = arrayOf(
            context.getString(if (pinned) R.string.chat_action_unpin else R.string.chat_action_pin),
            context.getString(if (archived) R.string.chat_action_unarchive else R.string.chat_action_archive),
            context.getString(R.string.delete)
        )
        // The index picked matches the order of actions: 0 is pin, 1 is archive, 2 is delete.
        // onChanged runs after any choice so the owner can redraw.
        AlertDialog.Builder(context)
            .setTitle(chat.chat_name())
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> ChatStateStore.setPinned(context, owner, chatId, !pinned)
                    1 -> ChatStateStore.setArchived(context, owner, chatId, !archived)
                    2 -> ChatStateStore.markDeleted(context, owner, chatId, chat.last_message_date())
                }
                onChanged()
            }
            .show()
    }

    // HH:mm in the device time zone; a blank or unreadable date shows nothing.
    private fun formatTime(value: String): String {
        if (value.isBlank()) return ""
        return try {
            // Instant.parse needs an ISO-8601 instant with a zone, such as one ending T14:07:00Z,
            // which shows as 16:07 on a device set to UTC+2. A value without a zone throws and
            // yields an empty string.
            DateTimeFormatter.ofPattern("HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(value.trim()))
        } catch (_: Exception) {
            ""
        }
    }
}
