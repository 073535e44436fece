/*
 * Shows admins the password recovery requests fetched from the server and lets them open a chat
 * about one, or approve or reject a pending one with an optional reply. onCreate checks admin
 * access before wiring the buttons and starting the first load. loadRequests clears the list and
 * adds one card per item from buildCard. Approve and reject open showReplyDialog, whose text is
 * passed to decide, which reloads the list on success. loadGeneration is shared state that lets
 * only the newest load's reply touch the views.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminPasswordRecoveryRequestsBinding
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.launch

class AdminPasswordRecoveryRequestsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminPasswordRecoveryRequestsBinding
    /**
     * Each loadRequests call increments this, and its callbacks compare the value they captured
     * against it; the first load gets 1.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminPasswordRecoveryRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The admin check runs in lifecycleScope, so the back and refresh buttons have no
        // listeners until it completes and the list stays empty until then.
        lifecycleScope.launch {
            // Non-admins are sent back immediately.
            if (!AdminAccess.isAdmin(this@AdminPasswordRecoveryRequestsActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadRequests() }
            loadRequests()
        }
    }

    private fun loadRequests() {
        // Only the latest load's reply is drawn; an earlier one still in flight is dropped.
        val generation = ++loadGeneration
        binding.loadingPb.visibility = View.VISIBLE
        binding.emptyTv.visibility = View.GONE
        // Old cards are removed before the request is sent, so a reload never adds cards next to
        // stale ones.
        binding.requestsContainer.removeAllViews()

        ServerChatsApi.getAdminPasswordRecoveryRequests(
            onSuccess = { items ->
                runOnUiThread {
                    // For example, if refresh is tapped twice, the calls get 1 and 2; when reply 1
                    // arrives loadGeneration is already 2, so it returns without touching any
                    // view.
                    if (generation != loadGeneration) return@runOnUiThread
                    binding.loadingPb.visibility = View.GONE
                    if (items.isEmpty()) {
                        binding.emptyTv.visibility = View.VISIBLE
                    } else {
                        binding.emptyTv.visibility = View.GONE
                        items.forEach { item ->
                            binding.requestsContainer.addView(buildCard(item))
                        }
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    if (generation != loadGeneration) return@runOnUiThread
                    binding.loadingPb.visibility = View.GONE
                    // The container was cleared when the load started, so on error the empty label
                    // is shown over an empty list.
                    binding.emptyTv.visibility = View.VISIBLE
                    Toast.makeText(this, message.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Inflates with attachToRoot false because the caller adds the returned card to the container
     * itself.
     */
    private fun buildCard(item: ServerChatsApi.AdminPasswordRecoveryRequestItem): View {
        val card = LayoutInflater.from(this)
            .inflate(R.layout.item_admin_password_recovery_request, binding.requestsContainer, false)

        val avatarIv = card.findViewById<CircleImageView>(R.id.request_avatar_iv)
        val avatarTv = card.findViewById<TextView>(R.id.request_avatar_tv)
        val nameTv = card.findViewById<TextView>(R.id.request_name_tv)
        val emailTv = card.findViewById<TextView>(R.id.request_email_tv)
        val statusTv = card.findViewById<TextView>(R.id.request_status_tv)
        val createdTv = card.findViewById<TextView>(R.id.request_created_tv)
        val replyTv = card.findViewById<TextView>(R.id.request_reply_tv)
        val openChatBtn = card.findViewById<TextView>(R.id.request_open_chat_btn)
        val approveBtn = card.findViewById<TextView>(R.id.request_approve_btn)
        val rejectBtn = card.findViewById<TextView>(R.id.request_reject_btn)
        val actionsRow = card.findViewById<View>(R.id.request_actions_row)

        nameTv.text = item.username.ifBlank { item.email.substringBefore('@') }
        emailTv.text = item.email
        statusTv.text = getString(R.string.admin_password_recovery_status_format, item.status)
        // When the status is "completed" in any letter case and completedAt is not blank, both the
        // label and the date use completion; otherwise they use createdAt. The two copies of this
        // condition must stay in step.
        createdTv.text = getString(
            if (item.status.equals("completed", true) && !item.completedAt.isNullOrBlank()) {
                R.string.admin_password_recovery_completed_format
            } else {
                R.string.admin_password_recovery_created_format
            },
            ChatMessageUtils.formatAdminDate(
                if (item.status.equals("completed", true) && !item.completedAt.isNullOrBlank()) item.completedAt else item.createdAt
            )
        )

        // Both a null reply and a reply of only whitespace hide the reply line.
        val latestReply = item.adminReply.orEmpty().trim()
        if (latestReply.isNotBlank()) {
            replyTv.visibility = View.VISIBLE
            replyTv.text = getString(R.string.admin_password_recovery_reply_format, latestReply)
        } else {
            replyTv.visibility = View.GONE
        }

        // Without an image URL, the avatar shows the uppercased first letter of the email, or "?"
        // when the email is empty.
        if (item.profileImage.isNotBlank()) {
            avatarTv.visibility = View.GONE
            avatarIv.visibility = View.VISIBLE
            Glide.with(this).load(item.profileImage).into(avatarIv)
        } else {
            avatarIv.visibility = View.GONE
            avatarTv.visibility = View.VISIBLE
            avatarTv.text = item.email.firstOrNull()?.toString()?.uppercase() ?: "?"
        }

        // Only a status of "pending", in any letter case, shows the approve and reject row; the
        // open chat button is wired for every status.
        val isPending = item.status.equals("pending", true)
        actionsRow.visibility = if (isPending) View.VISIBLE else View.GONE

        openChatBtn.setOnClickListener {
            // These extra keys are plain strings, so the receiving activity must read them under
            // exactly these names.
            startActivity(Intent(this, AdminChatActivity::class.java).apply {
                putExtra("extra_email", item.email)
                putExtra("extra_topic", "password_recovery")
                putExtra("extra_is_admin_mode", true)
            })
        }

        approveBtn.setOnClickListener {
            showReplyDialog(
                title = getString(R.string.admin_password_recovery_approve_title),
                hint = getString(R.string.admin_password_recovery_reply_hint)
            ) { reply ->
                decide(item.id, approve = true, reply = reply)
            }
        }

        rejectBtn.setOnClickListener {
            showReplyDialog(
                title = getString(R.string.admin_password_recovery_reject_title),
                hint = getString(R.string.admin_password_recovery_reply_hint)
            ) { reply ->
                decide(item.id, approve = false, reply = reply)
            }
        }

        // The palette and press effect are applied after all listeners are set and cover every
        // view in the card.
        AdminButtonPalette.apply(card)
        VibePressEffectUtils.install(card)
        return card
    }

    private fun showReplyDialog(
        title: String,
        hint: String,
        onSubmit: (String) -> Unit
    ) {
        // Inflated with a null parent because the AlertDialog supplies the container when setView
        // is used.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_admin_request_reply, null)
        val titleTv = dialogView.findViewById<TextView>(R.id.dialog_title_tv)
        val inputEt = dialogView.findViewById<EditText>(R.id.dialog_input_et)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.dialog_cancel_btn)
        val submitBtn = dialogView.findViewById<TextView>(R.id.dialog_submit_btn)

        titleTv.text = title
        inputEt.hint = hint

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // Replaces the default window background with a transparent one, so only the inflated
        // layout is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        cancelBtn.setOnClickListener { dialog.dismiss() }
        submitBtn.setOnClickListener {
            // Empty or whitespace-only input is still submitted as an empty string, and the
            // callback runs before the dialog is dismissed.
            onSubmit(inputEt.text?.toString()?.trim().orEmpty())
            dialog.dismiss()
        }

        AdminButtonPalette.apply(dialogView)
        VibePressEffectUtils.install(dialogView)
        dialog.show()
        // Styling is applied after show(), once the dialog's window and views exist.
        VibeDialogStyler.style(dialog)
    }

    /**
     * On success it shows a toast and calls loadRequests, which increments the generation, so any
     * older load still in flight is dropped. On error it only shows a toast and leaves the current
     * list as it is.
     */
    private fun decide(requestId: String, approve: Boolean, reply: String) {
        ServerChatsApi.decideAdminPasswordRecoveryRequest(
            requestId = requestId,
            approve = approve,
            reply = reply,
            onSuccess = {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        if (approve) R.string.admin_password_recovery_approved else R.string.admin_password_recovery_rejected,
                        Toast.LENGTH_SHORT
                    ).show()
                    loadRequests()
                }
            },
            onError = { message ->
                runOnUiThread {
                    Toast.makeText(this, message.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_LONG).show()
                }
            }
        )
    }
}
