/*
 * Defines the chat bubble row model and a RecyclerView adapter that renders it. submit replaces
 * the whole list and rebinds every row. setPlayingUrl also rebinds everything, so only the voice
 * row whose URL is playing shows pause. Each bind hides all content views before showing the one
 * for the row's type, because holders are reused across rows of different types. Voice taps go up
 * through onPlayVoice with the row's attachment URL.
 */
package com.example.vibechat

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.vibechat.databinding.ItemChatMessageBinding
import java.util.Locale

/**
 * One bubble in the chat. Pending rows come from the offline queue; for them [attachmentUrl] is
 * the local file URI.
 */
data class ChatMessageRow(
    val id: String,
    val type: String,
    val text: String,
    val attachmentUrl: String?,
    val voiceDuration: Long,
    val isOwn: Boolean,
    val isPending: Boolean = false,
    val isFailed: Boolean = false,
)

/**
 * onPlayVoice only ever receives a non-empty attachment URL.
 */
class ChatMessagesAdapter(
    private val onPlayVoice: (String) -> Unit,
) : RecyclerView.Adapter<ChatMessagesAdapter.Holder>() {

    class Holder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)

    private val items = mutableListOf<ChatMessageRow>()
    /**
     * Holds the URL of the clip now playing, or null. A voice row whose URL equals it shows the
     * pause label.
     */
    private var playingUrl: String? = null

    /**
     * The rows are copied into the adapter's own list, so later changes to the caller's list do
     * not reach it until submit is called again.
     */
    fun submit(rows: List<ChatMessageRow>) {
        items.clear()
        items.addAll(rows)
        notifyDataSetChanged()
    }

    fun setPlayingUrl(url: String?) {
        playingUrl = url
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val b = holder.binding
        // Own messages sit at the end with their own bubble and black text, while others sit at
        // the start with white text.
        b.messageRow.gravity = if (item.isOwn) Gravity.END else Gravity.START
        b.messageBubble.setBackgroundResource(
            if (item.isOwn) R.drawable.message_from_curr_user else R.drawable.message_shape
        )

        val textColor = b.root.context.getColor(if (item.isOwn) R.color.black else R.color.white)
        b.messageTv.setTextColor(textColor)
        b.voiceDurationTv.setTextColor(textColor)
        // All three content views are reset first, since a recycled holder may still show a
        // previous row's image, text or voice controls.
        b.messageTv.visibility = View.GONE
        b.messageIv.visibility = View.GONE
        b.voiceRow.visibility = View.GONE
        // Any type other than IMAGE, GIF or VOICE falls back to plain text.
        when (item.type) {
            "IMAGE", "GIF" -> {
                b.messageIv.visibility = View.VISIBLE
                // Pending rows pass their local file URI here.
                Glide.with(b.messageIv).load(item.attachmentUrl).into(b.messageIv)
            }
            "VOICE" -> {
                b.voiceRow.visibility = View.VISIBLE
                val url = item.attachmentUrl.orEmpty()
                // An empty URL never matches, so a voice row without an attachment always shows
                // play.
                b.voicePlayBtn.setText(
                    if (url.isNotEmpty() && url == playingUrl) R.string.chat_screen_voice_pause
                    else R.string.chat_screen_voice_play
                )
                // The listener is set again on every bind, so a recycled button never plays an
                // earlier row's clip. A tap on a row without a URL does nothing.
                b.voicePlayBtn.setOnClickListener { if (url.isNotEmpty()) onPlayVoice(url) }
                b.voiceDurationTv.text = formatDuration(item.voiceDuration)
            }
            else -> {
                b.messageTv.visibility = View.VISIBLE
                b.messageTv.text = item.text
            }
        }

        when {
            // Failed takes precedence over pending when both flags are set.
            item.isFailed -> {
                b.messageStatusTv.visibility = View.VISIBLE
                b.messageStatusTv.setText(R.string.chat_screen_failed)
            }
            item.isPending -> {
                b.messageStatusTv.visibility = View.VISIBLE
                b.messageStatusTv.setText(R.string.chat_screen_pending)
            }
            else -> b.messageStatusTv.visibility = View.GONE
        }
    }

    companion object {
        /** Milliseconds as m:ss, e.g. 65000 -> "1:05". */
        @JvmStatic
        fun formatDuration(durationMs: Long): String {
            // Seconds are truncated and negative values clamp to 0. For example, 65999 becomes 65
            // s and shows "1:05". Minutes never roll over into hours, so 3600000 shows "60:00".
            val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
            return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
        }
    }
}
