/*
 * Lists support conversations for an admin. After an admin check, it fetches them from
 * ServerChatsApi, turns each one into a card and opens the chosen one in AdminChatActivity. Every
 * fetch goes through loadConversations, whether it comes from start-up, the refresh button or a
 * return from a conversation. That method clears the list and shows a loading text before the
 * request, then fills or explains the list from the callbacks. accessChecked is the shared flag
 * that stops onRestart from loading before the check has passed.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminSupportInboxBinding
import kotlinx.coroutines.launch

/** The users' support conversations; each card opens AdminChatActivity in admin mode. */
class AdminSupportInboxActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminSupportInboxBinding
    /**
     * Set only after AdminAccess confirms the user; until then onRestart does nothing.
     */
    private var accessChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminSupportInboxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The admin check suspends, so it runs in a coroutine tied to the activity, and the
        // buttons get listeners only after it passes.
        lifecycleScope.launch {
            // A non-admin leaves before any listener is set or any request is made.
            if (!AdminAccess.isAdmin(this@AdminSupportInboxActivity)) {
                finish()
                return@launch
            }
            accessChecked = true
            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadConversations() }
            loadConversations()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back from a conversation: its unread count has changed.
        if (accessChecked) loadConversations()
    }

    private fun loadConversations() {
        // Cleared before the request so stale cards never sit under the loading text.
        binding.conversationsContainer.removeAllViews()
        binding.emptyTv.text = getString(R.string.admin_support_inbox_loading)
        binding.emptyTv.visibility = View.VISIBLE

        // Both callbacks switch to the UI thread before touching any view.
        ServerChatsApi.getSupportConversations(
            onSuccess = { items ->
                runOnUiThread {
                    // Cleared again so that when two refreshes overlap, the later answer replaces
                    // the earlier cards instead of adding to them.
                    binding.conversationsContainer.removeAllViews()
                    if (items.isEmpty()) {
                        binding.emptyTv.text = getString(R.string.admin_support_inbox_empty)
                        binding.emptyTv.visibility = View.VISIBLE
                    } else {
                        binding.emptyTv.visibility = View.GONE
                        items.forEach { item ->
                            binding.conversationsContainer.addView(buildConversationCard(item))
                        }
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    // The cards were removed when the load began, so a failure leaves only the
                    // error text and a toast; a blank server message falls back to the generic
                    // text.
                    binding.emptyTv.text = getString(R.string.admin_support_inbox_error)
                    binding.emptyTv.visibility = View.VISIBLE
                    Toast.makeText(
                        this,
                        message.ifBlank { getString(R.string.something_went_wrong) },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }

    private fun buildConversationCard(item: ServerChatsApi.SupportConversationItem): View {
        // Inflated with the container as parent but not attached, so it gets the container's
        // layout params and the caller adds it.
        val card = LayoutInflater.from(this)
            .inflate(R.layout.item_admin_support_conversation, binding.conversationsContainer, false)
        card.findViewById<TextView>(R.id.conversation_email_tv).text = item.email
        card.findViewById<TextView>(R.id.conversation_topic_tv).text =
            getString(R.string.admin_support_inbox_topic, item.topic)
        card.findViewById<TextView>(R.id.conversation_last_message_tv).text = item.lastMessage
        card.findViewById<TextView>(R.id.conversation_time_tv).text =
            ChatMessageUtils.formatAdminDate(item.lastMessageAt)
        val unreadTv = card.findViewById<TextView>(R.id.conversation_unread_tv)
        // A count of zero or below hides the badge; a count of 3 shows "3".
        if (item.unreadCount > 0) {
            unreadTv.text = item.unreadCount.toString()
            unreadTv.visibility = View.VISIBLE
        } else {
            unreadTv.visibility = View.GONE
        }

        // Email and topic identify the conversation for AdminChatActivity, and the admin-mode flag
        // is always true from this screen.
        card.setOnClickListener {
            startActivity(
                Intent(this, AdminChatActivity::class.java).apply {
                    putExtra(AdminChatActivity.EXTRA_EMAIL, item.email)
                    putExtra(AdminChatActivity.EXTRA_TOPIC, item.topic)
                    putExtra(AdminChatActivity.EXTRA_IS_ADMIN_MODE, true)
                }
            )
        }
        return card
    }
}
