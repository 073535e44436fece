/*
 * Shows a support chat between one user email and the admin side, polling the server every three
 * seconds while visible and posting new messages as JSON. onCreate reads the email, topic and meta
 * reason from the intent, then runs a coroutine that decides whether the screen is in admin mode.
 * That mode decides which sender counts as self and which labels appear. loadMessages fetches the
 * list and hands the raw body to renderMessages, which rebuilds the bubbles only when the body
 * text changed. sendMessage posts a message and reloads on success; on refusal it reads a
 * moderation action that may warn the user or send a banned user to the login screen.
 */
package com.example.vibechat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminChatBinding
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AdminChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminChatBinding
    /**
     * Handler on the main looper that carries the poll loop, so each scheduled load starts on the
     * UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a poll loop is scheduled; startPolling checks it so repeated onStart
     * calls never stack a second loop.
     */
    private var pollRunnable: Runnable? = null

    /**
     * Stays false until the coroutine in onCreate finishes the admin check; isModeKnown then gates
     * sendMessage so a message is never tagged with an undecided sender.
     */
    private var isAdminMode = false
    private var isModeKnown = false
    private var currentEmail = ""
    private var currentTopic = "general"
    private var currentMetaReason: String? = null
    /**
     * Set after the first failed load so a dead network shows one toast rather than one every
     * three seconds; any response clears it again.
     */
    private var hasShownPollError = false
    /**
     * Raw body of the last drawn list; an identical body skips the redraw, and clearing it to
     * empty forces the next load to redraw.
     */
    private var lastRenderedSignature = ""

    companion object {
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_IS_ADMIN_MODE = "extra_is_admin_mode"
        const val EXTRA_TOPIC = "extra_topic"
        const val EXTRA_META_REASON = "extra_meta_reason"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAdminChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val email = intent.getStringExtra(EXTRA_EMAIL).orEmpty()
        currentEmail = email
        // A blank or missing topic falls back to general, which also selects the default hint in
        // resolveUserChatHintRes.
        currentTopic = intent.getStringExtra(EXTRA_TOPIC)?.takeIf { it.isNotBlank() } ?: "general"
        currentMetaReason = intent.getStringExtra(EXTRA_META_REASON)?.takeIf { it.isNotBlank() }
        lifecycleScope.launch {
            // Admin mode needs both the intent flag and AdminAccess.isAdmin to agree; the flag
            // alone still gives user mode.
            isAdminMode = if (intent.getBooleanExtra(EXTRA_IS_ADMIN_MODE, false)) {
                AdminAccess.isAdmin(this@AdminChatActivity)
            } else {
                false
            }
            isModeKnown = true
            binding.titleTv.text = if (isAdminMode) {
                getString(R.string.admin_support_chat_title)
            } else {
                getString(R.string.admin_chat)
            }
            binding.subtitleTv.text = if (isAdminMode) {
                getString(R.string.admin_support_chat_hint, email.ifBlank { "unknown" })
            } else {
                getString(resolveUserChatHintRes())
            }
            // Only in admin mode does a long press on the header offer to delete the chatted
            // user's account.
            if (isAdminMode) {
                val deleteLongPress = View.OnLongClickListener {
                    confirmDeleteCurrentUser()
                    true
                }
                binding.titleTv.setOnLongClickListener(deleteLongPress)
                binding.subtitleTv.setOnLongClickListener(deleteLongPress)
            }

            // A poll may have drawn the bubbles before the mode was known.
            lastRenderedSignature = ""
            // With no email there is nothing to fetch; startPolling also stays off in that case.
            if (email.isNotEmpty()) {
                loadMessages(email)
            }
        }

        binding.backBtn.setOnClickListener { finish() }

        binding.sendBtn.setOnClickListener {
            // Whitespace-only input is dropped, and the trimmed text is what gets sent.
            val text = binding.messageEt.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            sendMessage(email, text)
        }
        // Send on the IME send action or a plain Enter key press; Shift+Enter is left to the editor.
        binding.messageEt.setOnEditorActionListener { _, actionId, event ->
            val isEnter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEND || (isEnter && event?.isShiftPressed != true)) {
                val text = binding.messageEt.text?.toString()?.trim().orEmpty()
                if (text.isNotEmpty()) {
                    sendMessage(email, text)
                }
                // Returning true for every send action, even with empty text, keeps the editor
                // from handling that Enter itself.
                return@setOnEditorActionListener true
            }
            false
        }
    }

    override fun onStart() {
        super.onStart()
        // Polling follows visibility: it starts here and stops in onStop, so a hidden screen makes
        // no list requests.
        startPolling()
    }

    override fun onStop() {
        super.onStop()
        stopPolling()
    }

    private fun startPolling() {
        if (currentEmail.isEmpty()) return
        if (pollRunnable != null) return
        // The runnable reschedules itself right after starting a load, so the next fetch is queued
        // 3000 ms later whether or not the previous request has answered.
        pollRunnable = Runnable {
            loadMessages(currentEmail)
            uiHandler.postDelayed(pollRunnable!!, 3000)
        }
        uiHandler.post(pollRunnable!!)
    }

    private fun stopPolling() {
        // removeCallbacks cancels only the pending delayed run; a request already in flight still
        // completes and may render.
        pollRunnable?.let { uiHandler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun loadMessages(email: String) {
        val request = Request.Builder()
            .url("https://app-backend.example/api/support/chat/list?email=" + URLEncoder.encode(email, "UTF-8"))
            .get()
            .build()

        // A client is created per call; both callbacks switch to the UI thread through
        // runOnUiThread before touching views or flags.
        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(onFailure = { _, _ ->
                runOnUiThread {
                    if (!hasShownPollError) {
                        hasShownPollError = true
                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }, onResponse = { _, response ->
                val body = response.body?.string().orEmpty()
                response.close()
                runOnUiThread {
                    hasShownPollError = false
                    renderMessages(body)
                }
            })
        )
    }

    private fun renderMessages(json: String) {
        // Example: two polls returning the same text render once; a new message changes the text
        // and every bubble is rebuilt.
        if (json == lastRenderedSignature) return
        lastRenderedSignature = json
        // Views are cleared before parsing, so every render rebuilds the whole list from the items
        // array.
        binding.chatMessagesContainer.removeAllViews()
        try {
            val root = JSONObject(json)
            if (!root.optBoolean("ok", false)) {
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                return
            }
            val items = root.optJSONArray("items") ?: return
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val sender = item.optString("sender", "user")
                val text = item.optString("message", "")
                // In admin mode admin messages are drawn as self, in user mode user messages are;
                // an item with no sender counts as user.
                val isSelf = if (isAdminMode) sender == "admin" else sender == "user"
                binding.chatMessagesContainer.addView(buildBubble(text, isSelf))
            }
            // Auto-scroll to the newest bubble is skipped while the input has focus; posting waits
            // for layout so fullScroll sees the new content height.
            if (!binding.messageEt.hasFocus()) {
                binding.chatScroll.post { binding.chatScroll.fullScroll(View.FOCUS_DOWN) }
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Self bubbles get black text on the own-message drawable, aligned to the end with a 48 dp
     * start margin; other bubbles mirror this on the start side with white text.
     */
    private fun buildBubble(text: String, isSelf: Boolean): TextView {
        val bubble = TextView(this).apply {
            this.text = text
            setTextColor(getColor(if (isSelf) R.color.black else R.color.white))
            textSize = 16f
            setLineSpacing(dp(2).toFloat(), 1.0f)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = getDrawable(if (isSelf) R.drawable.message_from_curr_user else R.drawable.message_shape)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 10
                width = LinearLayout.LayoutParams.WRAP_CONTENT
                gravity = if (isSelf) Gravity.END else Gravity.START
                marginStart = if (isSelf) dp(48) else 0
                marginEnd = if (isSelf) 0 else dp(48)
            }
        }
        // Caps the width at 72 percent of the screen, e.g. a 1080 px wide display gives at most
        // 777 px.
        bubble.maxWidth = (resources.displayMetrics.widthPixels * 0.72f).toInt()
        bubble.setTextIsSelectable(true)
        // A long press copies the whole message, while selectable text still allows copying part
        // of it.
        bubble.setOnLongClickListener {
            copyToClipboard(text)
            true
        }
        return bubble
    }

    private fun sendMessage(email: String, message: String) {
        // Until the admin check answers, the sender side is not known.
        if (!isModeKnown) return
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        // Stays disabled until the request answers on either path, so a double tap cannot post the
        // same text twice.
        binding.sendBtn.isEnabled = false

        val sender = if (isAdminMode) "admin" else "user"
        val body = JSONObject()
            .put("email", email)
            .put("sender", sender)
            .put("message", message)
            .put("topic", currentTopic)
            .put("metaReason", currentMetaReason)

        val request = Request.Builder()
            .url("https://app-backend.example/api/support/chat/send")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(onFailure = { _, _ ->
                runOnUiThread {
                    binding.sendBtn.isEnabled = true
                    Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }, onResponse = { _, response ->
                val ok = response.isSuccessful
                val responseBody = response.body?.string().orEmpty()
                response.close()
                runOnUiThread {
                    binding.sendBtn.isEnabled = true
                    if (ok) {
                        binding.messageEt.setText("")
                        binding.messageEt.clearFocus()
                        // Only messages sent in user mode notify the primary admin; admin replies
                        // trigger no notification here.
                        if (!isAdminMode) {
                            ChatPushNotifier.triggerAdminSupportMessageNotification(
                                context = this,
                                receiverEmail = AdminAccess.primaryAdminEmail(),
                                senderEmail = email,
                                topic = currentTopic,
                                message = message
                            )
                        }
                        // Cleared so the reload redraws even if a poll already rendered this exact
                        // body.
                        lastRenderedSignature = ""
                        loadMessages(email)
                    } else {
                        // Both warn and ban clear the draft; any other action, or a body that is
                        // not JSON, keeps the text in place.
                        val action = parseModerationAction(responseBody)
                        if (action == "warn") {
                            binding.messageEt.setText("")
                        } else if (action == "ban") {
                            binding.messageEt.setText("")
                        }
                        Toast.makeText(this, buildModerationMessage(responseBody), Toast.LENGTH_LONG).show()
                        // A ban also ends the session: after the toast the user is moved to the
                        // login screen.
                        if (action == "ban") {
                            navigateToLoginWithAdminContact(email, responseBody)
                        }
                    }
                }
            })
        )
    }

    /**
     * Example: actionType warn with reason spam gives the warn text with that reason, warn with a
     * blank reason gives the default warn text, and an unknown type or invalid JSON gives the
     * generic error.
     */
    private fun buildModerationMessage(bodyText: String): String {
        return try {
            val json = JSONObject(bodyText)
            val actionType = json.optString("actionType")
            val reason = json.optString("reason").takeIf { it.isNotBlank() }
            when (actionType) {
                "warn" -> if (reason != null) getString(R.string.chat_warn_with_reason, reason) else getString(R.string.chat_warn_default)
                "ban" -> if (reason != null) getString(R.string.account_banned_with_reason, reason) else getString(R.string.account_banned)
                else -> getString(R.string.something_went_wrong)
            }
        } catch (_: Exception) {
            getString(R.string.something_went_wrong)
        }
    }

    private fun parseModerationAction(bodyText: String): String? {
        return try {
            JSONObject(bodyText).optString("actionType").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The block is saved first so the login screen can read it; the task is then cleared so Back
     * cannot return to this chat.
     */
    private fun navigateToLoginWithAdminContact(email: String, bodyText: String) {
        val reason = parseModerationReason(bodyText)
        BlockedAccessStore.save(
            context = this,
            email = email,
            reason = reason,
            section = "account"
        )
        val intent = Intent(this, LoginActivity::class.java).apply {
            putExtra("extra_show_contact_admin", true)
            putExtra("extra_blocked_email", email)
            putExtra("extra_blocked_reason", reason)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * A blank or missing reason becomes null, so callers see either a real reason or nothing.
     */
    private fun parseModerationReason(bodyText: String): String? {
        return try {
            JSONObject(bodyText).optString("reason").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun resolveUserChatHintRes(): Int {
        // Matching ignores case and surrounding spaces, so " Ban_Appeal " still picks the ban
        // hint.
        return when (currentTopic.trim().lowercase(Locale.ROOT)) {
            "ban_appeal" -> R.string.admin_chat_hint_ban
            "password_recovery" -> R.string.admin_chat_hint_password
            "registration" -> R.string.admin_chat_hint_registration
            else -> R.string.admin_chat_hint
        }
    }

    /**
     * The deletion runs only after the positive button of the danger dialog, using the trimmed
     * currentEmail.
     */
    private fun confirmDeleteCurrentUser() {
        val email = currentEmail.trim()
        if (email.isBlank()) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        ChatDialogUtils.showDangerConfirmDialog(
            context = this,
            title = getString(R.string.admin_delete_account_title),
            message = getString(R.string.admin_delete_account_message_with_chat, email),
            positiveText = getString(R.string.delete)
        ) {
            deleteCurrentUserAccount(email)
        }
    }

    /**
     * On success the chat closes, since its user account was deleted; on error the returned
     * message is shown, or a generic one if it is blank.
     */
    private fun deleteCurrentUserAccount(email: String) {
        ServerChatsApi.deleteAdminUser(
            email = email,
            onSuccess = {
                runOnUiThread {
                    Toast.makeText(this, R.string.admin_delete_account_success, Toast.LENGTH_SHORT).show()
                    finish()
                }
            },
            onError = { message ->
                runOnUiThread {
                    Toast.makeText(
                        this,
                        message.ifBlank { getString(R.string.something_went_wrong) },
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return
        // Stores the full message text as a plain-text clip; the label is only metadata shown by
        // some clipboard tools.
        val clip = ClipData.newPlainText("admin_chat_text", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, R.string.id_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16 dp at density 2.0 gives 32 px and 2 dp at
     * density 1.5 gives 3 px.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
