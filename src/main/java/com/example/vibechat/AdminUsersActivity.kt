/*
 * Shows an admin screen for searching user accounts on the server and acting on each match.
 * onCreate first checks admin access in a coroutine and closes the screen for non-admins; only
 * after that check passes are the buttons and search field wired. Every search trigger ends in
 * performSearch, which raises a counter that its server callbacks compare against, so only the
 * newest reply redraws the list. Each result is shown as a card from buildUserCard, whose buttons
 * open the profile, open or create a direct chat, or delete the account after confirmation. A
 * successful delete re-runs the current search.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminUsersBinding
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.launch

class AdminUsersActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAdminUsersBinding
    /**
     * Raised by each performSearch call and read by its callbacks. For example, search 1 captures
     * 1, then search 2 raises the counter to 2, so a late reply to search 1 fails the comparison
     * and is ignored.
     */
    private var searchGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The listeners are attached only after the admin check passes, so a non-admin is never
        // given a working search before finish() runs.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminUsersActivity)) {
                finish()
                return@launch
            }
            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { performSearch() }
            binding.searchBtn.setOnClickListener { performSearch() }
            binding.searchEt.setOnEditorActionListener { _, actionId, event ->
                val enterPressed = event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
                    performSearch()
                    true
                } else {
                    false
                }
            }
            renderIdleState()
        }
    }

    private fun performSearch() {
        val query = binding.searchEt.text?.toString()?.trim().orEmpty()
        // A reply to an earlier search is dropped once another search (or the idle screen) follows.
        val generation = ++searchGeneration
        binding.usersContainer.removeAllViews()
        binding.emptyTv.visibility = View.GONE
        // A blank or whitespace-only query never reaches the server.
        if (query.isBlank()) {
            renderIdleState()
            return
        }
        binding.loadingPb.visibility = View.VISIBLE
        binding.stateTv.text = getString(R.string.admin_users_state_loading)
        binding.hintTv.text = getString(R.string.admin_users_loading_hint, query)
        // The state and hint texts stay in their loading form until a callback whose generation
        // still matches replaces them.
        ServerChatsApi.searchUsers(
            query = query,
            onSuccess = { items ->
                runOnUiThread {
                    // Callbacks touch views, so they hop to the UI thread. performSearch also runs
                    // there, so this comparison sees the latest counter value.
                    if (generation != searchGeneration) return@runOnUiThread
                    binding.loadingPb.visibility = View.GONE
                    if (items.isEmpty()) {
                        binding.stateTv.text = getString(R.string.admin_users_state_empty)
                        binding.hintTv.text = getString(R.string.admin_users_empty_hint, query)
                        binding.emptyTv.visibility = View.VISIBLE
                    } else {
                        // The state text is formatted with the number of returned users, and one
                        // card is added per item in the order the server gave.
                        binding.stateTv.text = getString(R.string.admin_users_state_ready, items.size)
                        binding.hintTv.text = getString(R.string.admin_users_ready_hint, query)
                        items.forEach { item ->
                            binding.usersContainer.addView(buildUserCard(item))
                        }
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (generation != searchGeneration) return@runOnUiThread
                    binding.loadingPb.visibility = View.GONE
                    binding.emptyTv.visibility = View.VISIBLE
                    binding.stateTv.text = getString(R.string.admin_users_state_failed)
                    // The server's error text is shown as the hint. A blank message falls back to
                    // the generic string.
                    binding.hintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                }
            }
        )
    }

    private fun renderIdleState() {
        binding.loadingPb.visibility = View.GONE
        binding.usersContainer.removeAllViews()
        binding.stateTv.text = getString(R.string.admin_users_state_idle)
        binding.hintTv.text = getString(R.string.admin_users_idle_hint)
        binding.emptyTv.visibility = View.VISIBLE
    }

    /**
     * Inflates the card with attachToRoot false so the caller adds it to the container. It fills
     * in the fields and wires the profile, chat and delete actions, each using this item's data.
     */
    private fun buildUserCard(item: ServerChatsApi.UserSearchItem): View {
        val view = LayoutInflater.from(this).inflate(R.layout.item_admin_user, binding.usersContainer, false)
        val avatarIv = view.findViewById<CircleImageView>(R.id.user_avatar_iv)
        val nameTv = view.findViewById<TextView>(R.id.user_name_tv)
        val emailTv = view.findViewById<TextView>(R.id.user_email_tv)
        val aboutTv = view.findViewById<TextView>(R.id.user_about_tv)
        val statusTv = view.findViewById<TextView>(R.id.user_status_tv)
        val profileBtn = view.findViewById<TextView>(R.id.user_profile_btn)
        val chatBtn = view.findViewById<TextView>(R.id.user_chat_btn)
        val deleteBtn = view.findViewById<TextView>(R.id.user_delete_btn)

        nameTv.text = item.username.ifBlank { item.email.substringBefore("@") }
        emailTv.text = item.email
        aboutTv.text = item.about.ifBlank { getString(R.string.admin_users_about_empty) }
        // A blank last-seen value becomes a dash. That value is passed as the format argument to
        // both the online and the offline status strings.
        val formattedLastSeen = ChatMessageUtils.formatLastSeen(item.lastSeen).ifBlank { "—" }
        statusTv.text = getString(
            if (item.isOnline) R.string.admin_users_status_online else R.string.admin_users_status_offline,
            formattedLastSeen
        )

        // The placeholder is set explicitly when no image URL exists.
        if (item.profileImage.isNotBlank()) {
            Glide.with(this).load(item.profileImage).into(avatarIv)
        } else {
            avatarIv.setImageResource(R.drawable.baseline_person_24)
        }

        // Passes the item's fields as string-keyed extras, which UserProfileActivity must read
        // with the same keys.
        profileBtn.setOnClickListener {
            startActivity(
                Intent(this, UserProfileActivity::class.java).apply {
                    putExtra("userEmail", item.email)
                    putExtra("username", item.username)
                    putExtra("profileImage", item.profileImage)
                    putExtra("profileImageUpdatedAt", item.avatarUpdatedAt)
                }
            )
        }

        chatBtn.setOnClickListener {
            // Asks the server for the direct chat with this user, creating it if needed. The
            // returned chatId is passed to ChatActivity along with the item's own name, email and
            // image.
            ServerChatsApi.getOrCreateDirectChat(
                otherUserEmail = item.email,
                onSuccess = { info ->
                    runOnUiThread {
                        startActivity(
                            Intent(this, ChatActivity::class.java).apply {
                                putExtra("chatId", info.chatId)
                                putExtra("chatName", item.username)
                                putExtra("chatEmail", item.email)
                                putExtra("chatProfileImage", item.profileImage)
                            }
                        )
                    }
                },
                onError = { error ->
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            error.ifBlank { getString(R.string.something_went_wrong) },
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }

        // The primary admin account cannot be deleted from here
        deleteBtn.visibility =
            if (AdminAccess.normalizeEmail(item.email) == AdminAccess.normalizeEmail(AdminAccess.primaryAdminEmail())) {
                // Both emails go through normalizeEmail before comparison, so the primary admin's
                // card hides the button even when the two strings differ in whatever that
                // normalisation removes.
                View.GONE
            } else {
                View.VISIBLE
            }
        deleteBtn.setOnClickListener {
            ChatDialogUtils.showDangerConfirmDialog(
                context = this,
                title = getString(R.string.admin_delete_account_title),
                message = getString(R.string.admin_delete_account_message, item.email),
                positiveText = getString(R.string.delete)
            ) {
                // Runs only from the confirm dialog's positive action.
                ServerChatsApi.deleteAdminUser(
                    email = item.email,
                    onSuccess = {
                        runOnUiThread {
                            Toast.makeText(this, R.string.admin_delete_account_success, Toast.LENGTH_SHORT).show()
                            // Re-running the search with the field's current text removes the
                            // deleted card and invalidates any reply still in flight.
                            performSearch()
                        }
                    },
                    onError = { error ->
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                error.ifBlank { getString(R.string.something_went_wrong) },
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            }
        }

        // Styling and press effects are applied last, after every child view has been filled and
        // wired.
        AdminButtonPalette.apply(view)
        VibePressEffectUtils.install(view)
        return view
    }
}
