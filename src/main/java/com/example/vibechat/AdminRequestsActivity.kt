/*
 * Lists the admin requests from the chat server as cards and lets an admin approve or reject each
 * one with a reply, open a support chat with the requester, or delete their account. onCreate
 * checks admin access before anything else, then loadRequests fetches the list and renderRequests
 * rebuilds the container with one buildRequestCard view per item. Approve and reject go from
 * showReplyDialog to performDecision, which posts the decision and then calls loadRequests again
 * so the cards show the new status. Account deletion reloads the list in the same way. OkHttp
 * delivers enqueued callbacks on its own threads, so every view change and Toast in them is posted
 * through runOnUiThread.
 */
package com.example.vibechat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminRequestsBinding

import java.net.URLEncoder

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class AdminRequestsActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "AdminRequestsActivity"
    }

    /**
     * Assigned at the start of onCreate, before any other method can run, and every view lookup in
     * the class goes through it.
     */
    private lateinit var binding: ActivityAdminRequestsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The buttons are wired and the first load starts only after the admin check passes, so a
        // non-admin user never sends a request before finish closes the screen. Launching in
        // lifecycleScope ties the check to the activity's lifetime.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminRequestsActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadRequests() }
            loadRequests()
        }
    }

    /**
     * Shows the spinner and hides the empty label, then sends a GET that carries the admin's email
     * as a query parameter. On a network failure or a non-2xx status the spinner is hidden and a
     * Toast is shown. Only renderRequests clears the container, so cards from the previous load
     * stay visible in those cases.
     */
    private fun loadRequests() {
        Log.d(TAG, "loadRequests: started")
        binding.loadingPb.visibility = View.VISIBLE
        binding.emptyTv.visibility = View.GONE

        // Trimmed and lowercased here just as in performDecision, so both endpoints get the email
        // in the same form. URL-encoding keeps characters such as '@' and '+' intact inside the
        // query string.
        val adminEmail = ServerSessionStore.getEmail(this).trim().lowercase()
        val request = Request.Builder()
            .url("https://chat-server.example/api/admin/requests?adminEmail=${URLEncoder.encode(adminEmail, "UTF-8")}")
            .get()
            .build()
        Log.d(TAG, "loadRequests: url=${request.url}")

        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                { _, _ ->
                    Log.e(TAG, "loadRequests: network failure")
                    runOnUiThread {
                        binding.loadingPb.visibility = View.GONE
                        Toast.makeText(
                            this,
                            R.string.network_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                { _, response ->
                    val responseBody = response.body?.string().orEmpty()
                    Log.d(TAG, "loadRequests: http=${response.code} ok=${response.isSuccessful} body=${responseBody.take(300)}")
                    // The body is read into a string before the response is closed, because
                    // string() consumes the stream. After this line only the cached text and the
                    // status fields are used.
                    response.close()
                    runOnUiThread {
                        binding.loadingPb.visibility = View.GONE
                        // isSuccessful covers only HTTP codes 200 to 299. Any other code stops
                        // here and leaves the existing cards untouched.
                        if (!response.isSuccessful) {
                            Toast.makeText(
                                this,
                                R.string.something_went_wrong,
                                Toast.LENGTH_SHORT
                            ).show()
                            return@runOnUiThread
                        }

                        renderRequests(responseBody)
                    }
                }
            )
        )
    }

    /**
     * Clears the container first so repeated loads never stack duplicate cards. The body must be a
     * JSON object, and a missing "items" array counts as an empty list. A body that is not a JSON
     * object throws, and the catch shows the empty label plus an error Toast.
     */
    private fun renderRequests(responseBody: String) {
        binding.requestsContainer.removeAllViews()
        try {
            val items = JSONObject(responseBody)
                .optJSONArray("items")
                ?: JSONArray()
            Log.d(TAG, "renderRequests: items=${items.length()}")
            if (items.length() == 0) {
                binding.emptyTv.visibility = View.VISIBLE
                return
            }

            binding.emptyTv.visibility = View.GONE
            for (index in 0 until items.length()) {
                // Entries that are not JSON objects are skipped without a card.
                val item = items.optJSONObject(index) ?: continue
                Log.d(TAG, "renderRequests: item[$index] status=${item.optString("status")} email=${item.optString("user_email")}")
                binding.requestsContainer.addView(buildRequestCard(item))
            }
        } catch (_: Exception) {
            Log.e(TAG, "renderRequests: parse failed body=${responseBody.take(300)}")
            binding.emptyTv.visibility = View.VISIBLE
            Toast.makeText(
                this,
                R.string.something_went_wrong,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The card is inflated against the container with attachToRoot false, so it gets the
     * container's layout params but is added by the caller in renderRequests.
     */
    private fun buildRequestCard(item: JSONObject): View {
        val card = LayoutInflater.from(this).inflate(
            R.layout.item_admin_request,
            binding.requestsContainer,
            false
        )
        val emailTv = card.findViewById<TextView>(R.id.request_email_tv)
        val statusTv = card.findViewById<TextView>(R.id.request_status_tv)
        val reasonTv = card.findViewById<TextView>(R.id.request_reason_tv)
        val createdTv = card.findViewById<TextView>(R.id.request_created_tv)
        val locationTv = card.findViewById<TextView>(R.id.request_location_tv)
        val codeTv = card.findViewById<TextView>(R.id.request_code_tv)
        val openChatBtn = card.findViewById<TextView>(R.id.request_open_chat_btn)
        val deleteAccountBtn = card.findViewById<TextView>(R.id.request_delete_account_btn)
        val approveBtn = card.findViewById<TextView>(R.id.request_approve_btn)
        val rejectBtn = card.findViewById<TextView>(R.id.request_reject_btn)
        val actionsRow = card.findViewById<LinearLayout>(R.id.request_actions_row)

        val id = item.optString("id")
        val email = item.optString("user_email")
        // A missing or blank status is treated as "pending", which means such a request still
        // shows the approve and reject buttons.
        val status = item.optString("status").ifBlank { "pending" }
        // For a JSON null, optString returns the text "null". This filter, and the same one on the
        // code and location fields, turns that into an empty string so "null" is never displayed.
        val reason = item.optString("reason").takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
        val generatedCode = item.optString("code").takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
        val createdAt = item.optString("created_at")
        val ipAddress = item.optString("registration_ip").takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
        val city = item.optString("registration_city").takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
        val country = item.optString("registration_country").takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()

        emailTv.text = email
        statusTv.text = getString(R.string.admin_request_status_format, status)
        reasonTv.text = if (reason.isBlank()) {
            getString(R.string.admin_request_reason_empty)
        } else {
            getString(R.string.admin_request_reason_format, reason)
        }
        createdTv.text = getString(
            R.string.admin_request_created_format,
            ChatMessageUtils.formatAdminDate(createdAt)
        )
        // The location line appears only when an IP is present. City and country are appended only
        // if non-blank, giving "IP: <ip>, <city>, <country>" with missing parts dropped. Without
        // an IP, the city and country are hidden as well.
        if (ipAddress.isNotBlank()) {
            val locationParts = mutableListOf("IP: $ipAddress")
            if (city.isNotBlank()) locationParts.add(city)
            if (country.isNotBlank()) locationParts.add(country)
            locationTv.text = locationParts.joinToString(", ")
            locationTv.visibility = View.VISIBLE
        } else {
            locationTv.visibility = View.GONE
        }
        openChatBtn.setOnClickListener { openSupportChat(email) }
        deleteAccountBtn.setOnClickListener { confirmDeleteAccount(email, fromChat = false) }

        if (generatedCode.isBlank()) {
            codeTv.visibility = View.GONE
        } else {
            codeTv.visibility = View.VISIBLE
            codeTv.text = getString(R.string.admin_request_code_format, generatedCode)
        }

        // Approve and reject appear only for pending requests (case-insensitive). Delete appears
        // only for requests that are no longer pending, and never for the primary admin's email.
        // Both emails pass through AdminAccess.normalizeEmail before the comparison.
        val isPending = status.equals("pending", ignoreCase = true)
        actionsRow.visibility = if (isPending) View.VISIBLE else View.GONE
        val isPrimaryAdminEmail = AdminAccess.normalizeEmail(email) == AdminAccess.normalizeEmail(AdminAccess.primaryAdminEmail())
        deleteAccountBtn.visibility = if (!isPending && !isPrimaryAdminEmail) View.VISIBLE else View.GONE

        // Each listener captures this item's id. A blank id is caught later in performDecision,
        // which shows an error instead of sending a request.
        approveBtn.setOnClickListener {
            showReplyDialog(
                title = getString(R.string.admin_request_approve_title),
                hint = getString(R.string.admin_request_reply_hint)
            ) { reply ->
                performDecision(id, approve = true, reply = reply)
            }
        }
        rejectBtn.setOnClickListener {
            showReplyDialog(
                title = getString(R.string.admin_request_reject_title),
                hint = getString(R.string.admin_request_reply_hint)
            ) { reply ->
                performDecision(id, approve = false, reply = reply)
            }
        }
        AdminButtonPalette.apply(card)
        VibePressEffectUtils.install(card)

        return card
    }

    /**
     * Builds a custom reply dialog. Submit trims the input and passes it to onSubmit even when
     * empty, so an empty reply is sent as "". onSubmit runs before the dialog is dismissed.
     */
    private fun showReplyDialog(
        title: String,
        hint: String,
        onSubmit: (String) -> Unit
    ) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_admin_request_reply, null)
        val titleTv = dialogView.findViewById<TextView>(R.id.dialog_title_tv)
        val input = dialogView.findViewById<EditText>(R.id.dialog_input_et)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.dialog_cancel_btn)
        val submitBtn = dialogView.findViewById<TextView>(R.id.dialog_submit_btn)
        titleTv.text = title
        input.hint = hint

        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        cancelBtn.setOnClickListener { dialog.dismiss() }
        submitBtn.setOnClickListener {
            val value = input.text?.toString()?.trim().orEmpty()
            onSubmit(value)
            dialog.dismiss()
        }
        AdminButtonPalette.apply(dialogView)
        VibePressEffectUtils.install(dialogView)
        // The dialog is shown before VibeDialogStyler.style runs, because AlertDialog creates its
        // window content on show.
        dialog.show()
        VibeDialogStyler.style(dialog)
    }

    /**
     * Posts {"reply", "adminEmail"} to the approve or reject route for the given id. A network
     * failure only shows a Toast and does not reload. A non-2xx response shows the status code
     * with the server's message. On success, an approval opens the result flow, a rejection shows
     * a Toast, and both then reload the list.
     */
    private fun performDecision(id: String, approve: Boolean, reply: String) {
        if (id.isBlank()) {
            Toast.makeText(
                this,
                R.string.something_went_wrong,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val route = if (approve) "approve" else "reject"
        Log.d(TAG, "performDecision: route=$route id=$id reply=${reply.take(80)}")
        val adminEmail = ServerSessionStore.getEmail(this).trim().lowercase()
        val jsonBody = JSONObject()
            .put("reply", reply)
            .put("adminEmail", adminEmail)
            .toString()
        val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("https://chat-server.example/api/admin/requests/$id/$route")
            .post(body)
            .build()
        Log.d(TAG, "performDecision: url=${request.url}")

        ChatHttpClients.newClient().newCall(request).enqueue(
            ChatHttpCallbacks.create(
                { _, _ ->
                    Log.e(TAG, "performDecision: network failure route=$route id=$id")
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            R.string.network_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                { _, response ->
                    val ok = response.isSuccessful
                    val code = response.code
                    val payload = response.body?.string().orEmpty()
                    Log.d(TAG, "performDecision: http=$code success=$ok body=${payload.take(300)}")
                    response.close()
                    runOnUiThread {
                        if (!ok) {
                            // For example, a 409 response with {"error":"already decided"} is
                            // shown as "HTTP 409: already decided". A body that is not JSON is
                            // shown as its first 160 characters.
                            val serverError = extractServerError(payload)
                            Toast.makeText(
                                this,
                                buildString {
                                    append("HTTP ")
                                    append(code)
                                    if (serverError.isNotBlank()) {
                                        append(": ")
                                        append(serverError)
                                    }
                                },
                                Toast.LENGTH_LONG
                            ).show()
                            return@runOnUiThread
                        }

                        // The email comes from the response's "item", not from the card. If it
                        // cannot be read, the dialog's open-chat button ends in openSupportChat's
                        // error Toast.
                        if (approve) {
                            showApprovedResult(
                                email = extractItemEmail(payload),
                                payload = payload
                            )
                        } else {
                            Toast.makeText(
                                this,
                                R.string.admin_request_rejected,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // The reload runs after both approve and reject so the card leaves the
                        // pending state. It runs while the approval dialog may still be open.
                        loadRequests()
                    }
                }
            )
        )
    }

    /**
     * Reads item.code from the approval response. If the response cannot be parsed or has no code,
     * the result is a short Toast. Otherwise a dialog shows the code with buttons to copy it, open
     * the requester's chat, or close.
     */
    private fun showApprovedResult(email: String, payload: String) {
        val generatedCode = runCatching {
            JSONObject(payload).optJSONObject("item")?.optString("code").orEmpty()
        }.getOrDefault("")

        if (generatedCode.isBlank()) {
            Toast.makeText(
                this,
                R.string.admin_request_approved,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_admin_request_result, null)
        val titleTv = dialogView.findViewById<TextView>(R.id.dialog_title_tv)
        val messageTv = dialogView.findViewById<TextView>(R.id.dialog_message_tv)
        val codeChipTv = dialogView.findViewById<TextView>(R.id.dialog_code_chip_tv)
        val copyBtn = dialogView.findViewById<TextView>(R.id.dialog_copy_btn)
        val openChatBtn = dialogView.findViewById<TextView>(R.id.dialog_open_chat_btn)
        val closeBtn = dialogView.findViewById<TextView>(R.id.dialog_close_btn)

        titleTv.text = getString(R.string.admin_request_approved)
        messageTv.text = getString(R.string.admin_request_generated_code_message, generatedCode)
        codeChipTv.text = generatedCode

        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        copyBtn.setOnClickListener { copyToClipboard(generatedCode) }
        // The dialog is dismissed before the chat opens, so it is gone when the user returns to
        // this screen.
        openChatBtn.setOnClickListener {
            dialog.dismiss()
            openSupportChat(email)
        }
        closeBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
        VibeDialogStyler.style(dialog)
    }

    private fun copyToClipboard(value: String) {
        // If the clipboard service cannot be obtained, the method returns without copying or
        // showing a Toast.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("admin_code", value))
        Toast.makeText(
            this,
            R.string.id_copied,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Picks the message in this order: the trimmed "error" field; otherwise the first 160
     * characters of the raw payload when it is not blank; otherwise the generic error string. The
     * same fallback applies when the payload is not valid JSON.
     */
    private fun extractServerError(payload: String): String {
        return try {
            JSONObject(payload).optString("error").trim()
                .ifEmpty { payload.takeIf { it.isNotBlank() }?.take(160) ?: getString(R.string.something_went_wrong) }
        } catch (_: Exception) {
            payload.takeIf { it.isNotBlank() }?.take(160) ?: getString(R.string.something_went_wrong)
        }
    }

    /**
     * Returns an empty string when the payload is not JSON or has no "item" object.
     */
    private fun extractItemEmail(payload: String): String {
        return try {
            JSONObject(payload).optJSONObject("item")?.optString("user_email").orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Opens AdminChatActivity for the trimmed email with admin mode on. A blank email shows an
     * error Toast and opens nothing.
     */
    private fun openSupportChat(email: String) {
        val targetEmail = email.trim()
        if (targetEmail.isBlank()) {
            Toast.makeText(
                this,
                R.string.something_went_wrong,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        startActivity(
            Intent(this, AdminChatActivity::class.java)
                .putExtra("extra_email", targetEmail)
                .putExtra("extra_is_admin_mode", true)
        )
    }

    /**
     * In this class the method is called only with fromChat = false. The flag selects which
     * message resource the confirmation dialog uses, and the trimmed email is formatted into that
     * message. The delete request is sent only after the user confirms.
     */
    private fun confirmDeleteAccount(email: String, fromChat: Boolean) {
        val targetEmail = email.trim()
        if (targetEmail.isBlank()) {
            Toast.makeText(
                this,
                R.string.something_went_wrong,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val messageRes = if (fromChat) {
            R.string.admin_delete_account_message_with_chat
        } else {
            R.string.admin_delete_account_message
        }
        ChatDialogUtils.showDangerConfirmDialog(
            this,
            getString(R.string.admin_delete_account_title),
            getString(messageRes, targetEmail),
            getString(R.string.delete)
        ) {
            deleteAccount(targetEmail)
        }
    }

    /**
     * Both callbacks from ServerChatsApi.deleteAdminUser post to the UI thread. Success shows a
     * Toast and reloads the list. Failure shows the server's error text, or the generic message
     * when that text is blank.
     */
    private fun deleteAccount(email: String) {
        ServerChatsApi.deleteAdminUser(
            email,
            {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        R.string.admin_delete_account_success,
                        Toast.LENGTH_SHORT
                    ).show()
                    loadRequests()
                }
            },
            { error ->
                runOnUiThread {
                    Toast.makeText(
                        this,
                        error.ifBlank { getString(R.string.something_went_wrong) },
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }
}
