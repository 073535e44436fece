/*
 * Lists the signed-in user's call history from the server, with pull-to-refresh, and lets a tap on
 * an entry call the other party back. loadCallHistory fetches up to 100 entries into callItems,
 * the same list passed to the adapter, so refilling it in place and notifying the adapter updates
 * the screen. isLoading stops overlapping fetches, and every view change from a server callback is
 * posted with runOnUiThread. Calling back first gets or creates the direct chat with the other
 * user, then starts a call session, then opens CallActivity as the caller.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityCallHistoryBinding

class CallHistoryActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CallHistoryActivity"
    }

    private lateinit var binding: ActivityCallHistoryBinding
    private var adapter: CallHistoryAdapter? = null
    private var isLoading = false
    /**
     * This list is handed to the adapter, so it is only cleared and refilled, never replaced.
     */
    private val callItems = mutableListOf<ServerCallApi.CallHistoryItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppStyleHelper.applyCallHistoryStyle(this, binding)

        binding.backBtn.setOnClickListener { finish() }
        binding.swipeRefresh.setOnRefreshListener { loadCallHistory() }

        setupRecyclerView()
        loadCallHistory()
    }

    private fun setupRecyclerView() {
        // The email is trimmed and lowercased the same way as in loadCallHistory and
        // startCallToUser, so all three use the same form of the current user.
        val currentEmail = ServerSessionStore.getEmail(this).trim().lowercase()
        adapter = CallHistoryAdapter(callItems, currentEmail) { item ->
            startCallToUser(item)
        }
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@CallHistoryActivity)
            this.adapter = this@CallHistoryActivity.adapter
        }
    }

    private fun loadCallHistory() {
        val email = ServerSessionStore.getEmail(this).trim().lowercase()
        // A blank stored email means there is no session, so the screen closes before any request
        // is made.
        if (email.isBlank()) {
            Toast.makeText(this, R.string.session_expired, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // This check comes after the session check, so a refresh during a fetch is ignored but an
        // expired session still closes the screen.
        if (isLoading) return
        isLoading = true
        binding.swipeRefresh.isRefreshing = true
        binding.emptyView.visibility = View.GONE
        binding.errorView.visibility = View.GONE

        ServerCallApi.getCallHistory(
            userEmail = email,
            limit = 100,
            onSuccess = { items ->
                runOnUiThread {
                    isLoading = false
                    binding.swipeRefresh.isRefreshing = false
                    // The list is replaced whole, not merged, so entries missing from the new
                    // response disappear.
                    callItems.clear()
                    callItems.addAll(items)
                    adapter?.notifyDataSetChanged()

                    if (items.isEmpty()) {
                        binding.emptyView.visibility = View.VISIBLE
                        binding.recyclerView.visibility = View.GONE
                    } else {
                        binding.emptyView.visibility = View.GONE
                        binding.recyclerView.visibility = View.VISIBLE
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    isLoading = false
                    binding.swipeRefresh.isRefreshing = false
                    // The list's visibility is left unchanged, so items from an earlier successful
                    // load stay on screen under the error.
                    binding.errorView.visibility = View.VISIBLE
                    binding.errorView.text = error
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun startCallToUser(item: ServerCallApi.CallHistoryItem) {
        val currentEmail = ServerSessionStore.getEmail(this).trim().lowercase()
        // If the current user placed the call, the other party is the callee, otherwise the
        // caller. For example, with callerEmail a@x and current user a@x, the callee is called
        // back.
        val otherEmail = if (item.callerEmail.equals(currentEmail, ignoreCase = true)) {
            item.calleeEmail
        } else {
            item.callerEmail
        }

        val displayName = if (item.callerEmail.equals(currentEmail, ignoreCase = true)) {
            // For outgoing calls, a missing callee name falls back to the email; for incoming
            // calls, callerName is used as it is.
            item.calleeName ?: otherEmail
        } else {
            item.callerName
        }

        val avatarUrl = if (item.callerEmail.equals(currentEmail, ignoreCase = true)) {
            // A missing callee image becomes an empty string.
            item.calleeImage ?: ""
        } else {
            item.callerImage
        }

        // Get or create direct chat, then start call
        ServerChatsApi.getOrCreateDirectChat(
            otherUserEmail = otherEmail,
            onSuccess = { chat ->
                runOnUiThread {
                    // Falls back to the email when no username is stored.
                    val callerName = ServerSessionStore.getUsername(this) ?: currentEmail
                    // The call is started on the direct chat's id, with an empty caller image.
                    ServerCallApi.startCall(
                        chatId = chat.chatId,
                        callerEmail = currentEmail,
                        calleeEmail = otherEmail,
                        callerName = callerName,
                        callerImage = "",
                        onSuccess = { session ->
                            runOnUiThread {
                                // Passes the chat, session, the other party's display name, avatar
                                // and email, and isCaller true to CallActivity.
                                val intent = Intent(this, CallActivity::class.java).apply {
                                    putExtra("chatId", chat.chatId)
                                    putExtra("sessionId", session.id)
                                    putExtra("callerName", displayName)
                                    putExtra("callerImage", avatarUrl)
                                    putExtra("otherEmail", otherEmail)
                                    putExtra("isCaller", true)
                                }
                                startActivity(intent)
                            }
                        },
                        onError = { error ->
                            runOnUiThread {
                                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            },
            onError = { error ->
                runOnUiThread {
                    // If the chat lookup fails, no call is started and only a toast is shown.
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
