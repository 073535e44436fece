/*
 * Renders a fixed list of call records as rows, each seen from the current user's side. Each bind
 * picks a direction, then the other party's name and avatar, a call category with icon, tint and
 * label, an optional talk duration, and a start time relative to now. UTC timestamp strings go
 * through parseTimestamp before formatDuration or formatCallTime use them. A tap on the row or its
 * call-back button passes the item to onCallClick.
 */
package com.example.vibechat

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.vibechat.databinding.ItemCallHistoryBinding

class CallHistoryAdapter(
    private val items: List<ServerCallApi.CallHistoryItem>,
    private val currentUserEmail: String,
    private val onCallClick: (ServerCallApi.CallHistoryItem) -> Unit
) : RecyclerView.Adapter<CallHistoryAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemCallHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemCallHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        
        // Only the caller side is compared, ignoring case: every record whose caller is not the
        // current user is treated as incoming.
        val isOutgoing = item.callerEmail.equals(currentUserEmail, ignoreCase = true)
        // Outgoing rows fall back to calleeEmail when calleeName is null; incoming rows show
        // callerName as is.
        val displayName = if (isOutgoing) item.calleeName ?: item.calleeEmail else item.callerName
        // A missing callee image becomes an empty string, which the blank check below sends to the
        // default avatar.
        val displayImage = if (isOutgoing) item.calleeImage ?: "" else item.callerImage
        
        holder.binding.contactName.text = displayName
        
        // Load avatar
        if (!displayImage.isNullOrBlank()) {
            Glide.with(context)
                .load(displayImage)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .circleCrop()
                .into(holder.binding.contactAvatar)
        } else {
            // Set explicitly because holders are reused; without it a recycled row would keep its
            // previous item's avatar.
            holder.binding.contactAvatar.setImageResource(R.drawable.default_avatar)
        }
        
        // Set call type icon and status
        val statusText: String
        // Order matters: the two ringing cases must come first, or a ringing outgoing call would
        // match isOutgoing and be labelled a normal outgoing call. A record still ringing counts
        // as unanswered: missed if we were called, no answer if we called.
        when {
            item.state == "ringing" && !isOutgoing -> {
                // Missed call (we were the callee)
                holder.binding.callTypeIcon.setImageResource(R.drawable.ic_call_missed)
                holder.binding.callTypeIcon.setColorFilter(context.getColor(android.R.color.holo_red_dark))
                statusText = context.getString(R.string.call_missed)
            }
            item.state == "ringing" && isOutgoing -> {
                // Outgoing call that was not answered
                holder.binding.callTypeIcon.setImageResource(R.drawable.ic_call_outgoing)
                holder.binding.callTypeIcon.setColorFilter(context.getColor(android.R.color.darker_gray))
                statusText = context.getString(R.string.call_no_answer)
            }
            isOutgoing -> {
                // Outgoing call
                holder.binding.callTypeIcon.setImageResource(R.drawable.ic_call_outgoing)
                holder.binding.callTypeIcon.setColorFilter(context.getColor(android.R.color.holo_green_dark))
                statusText = context.getString(R.string.call_outgoing)
            }
            else -> {
                // Incoming call
                holder.binding.callTypeIcon.setImageResource(R.drawable.ic_call_incoming)
                holder.binding.callTypeIcon.setColorFilter(context.getColor(android.R.color.holo_blue_dark))
                statusText = context.getString(R.string.call_incoming)
            }
        }
        
        // Calculate duration if call was accepted
        var durationText = ""
        // For example, accepted at 10:00:00.000Z and ended at 10:02:05.000Z gives 125000 ms, shown
        // as 2:05.
        if (item.state == "accepted" && item.acceptedAt != null && item.endedAt != null) {
            try {
                val acceptTime = parseTimestamp(item.acceptedAt)
                val endTime = parseTimestamp(item.endedAt)
                val durationMs = endTime - acceptTime
                durationText = formatDuration(durationMs)
            } catch (e: Exception) { }
        }
        
        // Format date/time
        val dateText = try {
            val timestamp = parseTimestamp(item.startedAt)
            formatCallTime(timestamp)
        } catch (e: Exception) {
            item.startedAt
        }
        
        // The duration goes in brackets only when one was computed.
        holder.binding.callInfo.text = if (durationText.isNotBlank()) {
            "$statusText, $dateText ($durationText)"
        } else {
            "$statusText, $dateText"
        }
        
        // Call back button
        holder.binding.callBackBtn.setOnClickListener { 
            onCallClick(item)
        }
        
        // Click on item
        holder.itemView.setOnClickListener { 
            onCallClick(item)
        }
    }

    override fun getItemCount() = items.size
    
    /**
     * Expects exact milliseconds and a literal Z, read as UTC, and returns epoch milliseconds;
     * input in any other shape yields 0 instead of an exception.
     */
    private fun parseTimestamp(timestamp: String): Long {
        return try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            format.parse(timestamp)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * Truncates to whole seconds and does not split out hours: 42000 ms gives 0:42, and 3725000 ms
     * gives 62:05.
     */
    private fun formatDuration(durationMs: Long): String {
        val seconds = (durationMs / 1000).toInt()
        val minutes = seconds / 60
        val secs = seconds % 60
        return if (minutes > 0) {
            String.format(java.util.Locale.US, "%d:%02d", minutes, secs)
        } else {
            String.format(java.util.Locale.US, "0:%02d", secs)
        }
    }
    
    /**
     * Age is measured against the device clock: under a minute a fixed text, under an hour whole
     * minutes (150000 ms gives 2), under a day HH:mm, under a week weekday and time, otherwise a
     * full date. A future timestamp gives a negative diff and falls into the first branch.
     */
    private fun formatCallTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        
        return when {
            diff < 60_000 -> "Только что"
            diff < 3_600_000 -> "${diff / 60_000} мин назад"
            diff < 86_400_000 -> {
                // Within a day, show time
                val formatter = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                formatter.format(java.util.Date(timestamp))
            }
            diff < 604_800_000 -> {
                // Within a week
                val formatter = java.text.SimpleDateFormat("EEE, HH:mm", java.util.Locale.getDefault())
                formatter.format(java.util.Date(timestamp))
            }
            else -> {
                // Older
                val formatter = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault())
                formatter.format(java.util.Date(timestamp))
            }
        }
    }
}
