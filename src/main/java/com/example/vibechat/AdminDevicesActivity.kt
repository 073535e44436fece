/*
 * Shows an admin screen with this device's fingerprint, its ban state, and a server list of
 * devices that can be blocked, unbanned or have their history cleared. onCreate checks admin
 * access in a coroutine before wiring any listener, then calls bindContent, which fills the local
 * fields, starts the ban check and calls loadServerDevices. The list reloads on refresh, on
 * search, and after each successful block, unban or clear. Each reload bumps serverLoadGeneration,
 * which its callbacks compare against; currentQuery is set by applyServerFilter and read both for
 * the request and for the hint wording.
 */
package com.example.vibechat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminDevicesBinding
import kotlinx.coroutines.launch

class AdminDevicesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminDevicesBinding
    /**
     * Raised by each loadServerDevices call; the first load gets 1, and a callback compares its
     * captured value against this field.
     */
    private var serverLoadGeneration = 0
    /**
     * Trimmed search text last applied; it is sent to getAdminDevices, and blank selects the
     * unfiltered hint strings.
     */
    private var currentQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Everything below waits for the admin check, so a non-admin user gets a finished activity
        // with none of the buttons wired and no data loaded.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminDevicesActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { bindContent() }
            binding.openAttemptsBtn.setOnClickListener {
                startActivity(Intent(this@AdminDevicesActivity, AdminDeviceAttemptsActivity::class.java))
            }
            binding.serverSearchBtn.setOnClickListener { applyServerFilter() }
            // Handles both the keyboard's search action and a hardware Enter key-down; event is
            // null for plain IME actions, which the safe call covers. Returning false leaves other
            // keys to the default handling.
            binding.serverSearchEt.setOnEditorActionListener { _, actionId, event ->
                val isEnterDown = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnterDown) {
                    applyServerFilter()
                    true
                } else {
                    false
                }
            }
            binding.copyTokenBtn.setOnClickListener {
                // Copies whatever the view shows, so a missing token arrives as the em-dash
                // placeholder and copyValue turns it away.
                copyValue(binding.deviceTokenValueTv.text?.toString().orEmpty())
            }
            binding.copyAndroidHashBtn.setOnClickListener {
                copyValue(binding.androidHashValueTv.text?.toString().orEmpty())
            }

            bindContent()
        }
    }

    /**
     * Also runs on refresh, so each refresh re-reads the fingerprint, repeats the ban check and
     * reloads the list. Blank payload fields are shown as an em dash.
     */
    private fun bindContent() {
        val payload = DeviceFingerprintPayload.create(this)
        val manufacturer = payload.optString("manufacturer").ifBlank { "—" }
        val model = payload.optString("model").ifBlank { "—" }
        val androidVersion = payload.optString("androidVersion").ifBlank { "—" }
        val appVersion = payload.optString("appVersion").ifBlank { "—" }
        val deviceToken = payload.optString("deviceToken").ifBlank { "—" }
        val androidHash = payload.optString("androidIdHash").ifBlank { "—" }

        binding.deviceSummaryTv.text = getString(R.string.admin_devices_summary_value, manufacturer, model, androidVersion)
        binding.appVersionValueTv.text = appVersion
        binding.deviceTokenValueTv.text = deviceToken
        binding.androidHashValueTv.text = androidHash

        // These pending texts stay until the ban check or the server load calls back and replaces
        // them.
        binding.blockStateTv.text = getString(R.string.admin_devices_state_checking)
        binding.blockHintTv.text = getString(R.string.admin_devices_state_checking_hint)
        binding.serverStateTv.text = getString(R.string.admin_devices_server_pending)
        binding.serverHintTv.text = getString(R.string.admin_devices_server_pending_hint)

        // Only one of the three callbacks is expected per check; a blocked result with a null or
        // blank reason gets the generic blocked hint instead of the reason format.
        DeviceBanChecker.checkCurrentDevice(
            context = this,
            onBlocked = { reason ->
                runOnUiThread {
                    binding.blockStateTv.text = getString(R.string.admin_devices_state_blocked)
                    binding.blockHintTv.text = if (reason.isNullOrBlank()) {
                        getString(R.string.admin_devices_state_blocked_hint)
                    } else {
                        getString(R.string.admin_devices_reason_format, reason)
                    }
                }
            },
            onAllowed = {
                runOnUiThread {
                    binding.blockStateTv.text = getString(R.string.admin_devices_state_ok)
                    binding.blockHintTv.text = getString(R.string.admin_devices_state_ok_hint)
                }
            },
            onError = {
                runOnUiThread {
                    binding.blockStateTv.text = getString(R.string.admin_devices_state_unknown)
                    binding.blockHintTv.text = getString(R.string.admin_devices_state_unknown_hint)
                }
            }
        )

        loadServerDevices()
    }

    private fun loadServerDevices() {
        // Only the latest load's reply is drawn; an earlier one still in flight is dropped.
        val generation = ++serverLoadGeneration
        // Old cards are removed before the request, so no card from a previous query stays on
        // screen while the new one loads.
        binding.serverLoadingPb.visibility = View.VISIBLE
        binding.serverDevicesContainer.removeAllViews()
        binding.serverDevicesEmptyTv.visibility = View.GONE

        ServerChatsApi.getAdminDevices(
            query = currentQuery,
            onSuccess = { items ->
                runOnUiThread {
                    // Example: refresh sets generation 1, then a quick search sets 2; if reply 1
                    // arrives after that, 1 != 2 and it is ignored, so its cards cannot be mixed
                    // into the filtered list.
                    if (generation != serverLoadGeneration) return@runOnUiThread
                    binding.serverLoadingPb.visibility = View.GONE
                    // An empty result leaves the container empty and shows the empty label, with a
                    // hint that names the query when one is set.
                    if (items.isEmpty()) {
                        binding.serverStateTv.text = getString(R.string.admin_devices_server_empty_state)
                        binding.serverHintTv.text = if (currentQuery.isNullOrBlank()) {
                            getString(R.string.admin_devices_server_pending_hint)
                        } else {
                            getString(R.string.admin_devices_server_empty_query_hint, currentQuery)
                        }
                        binding.serverDevicesEmptyTv.visibility = View.VISIBLE
                        return@runOnUiThread
                    }

                    // Status is matched without regard to case; for five items with statuses
                    // BLOCKED, blocked, active, active and pending the summary gets 5 and 2.
                    val blockedCount = items.count { it.deviceStatus.equals("blocked", ignoreCase = true) }
                    binding.serverStateTv.text = getString(R.string.admin_devices_server_ready, items.size, blockedCount)
                    binding.serverHintTv.text = if (currentQuery.isNullOrBlank()) {
                        getString(R.string.admin_devices_server_ready_hint)
                    } else {
                        getString(R.string.admin_devices_server_filtered_hint, currentQuery)
                    }

                    // Cards are appended in the order the server returned them.
                    items.forEach { item ->
                        binding.serverDevicesContainer.addView(buildDeviceCard(item))
                    }
                }
            },
            onFailure = { error ->
                runOnUiThread {
                    if (generation != serverLoadGeneration) return@runOnUiThread
                    binding.serverLoadingPb.visibility = View.GONE
                    binding.serverDevicesEmptyTv.visibility = View.VISIBLE
                    binding.serverStateTv.text = getString(R.string.admin_devices_server_failed)
                    // The server's error text is shown directly, with a generic message only when
                    // it is blank.
                    binding.serverHintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                }
            }
        )
    }

    private fun applyServerFilter() {
        // Whitespace around the text is trimmed, so "  abc " searches for "abc" and a
        // whitespace-only entry clears the filter.
        currentQuery = binding.serverSearchEt.text?.toString()?.trim().orEmpty()
        loadServerDevices()
    }

    private fun buildDeviceCard(item: ServerChatsApi.AdminDeviceItem): View {
        // Inflated against the container for its layout params but not attached; the caller adds
        // it.
        val card = LayoutInflater.from(this).inflate(R.layout.item_admin_device, binding.serverDevicesContainer, false)
        val emailTv = card.findViewById<TextView>(R.id.device_email_tv)
        val metaTv = card.findViewById<TextView>(R.id.device_meta_tv)
        val statusTv = card.findViewById<TextView>(R.id.device_status_tv)
        val reasonTv = card.findViewById<TextView>(R.id.device_ban_reason_tv)
        val linkedEmailsTv = card.findViewById<TextView>(R.id.device_linked_emails_tv)
        val toggleBtn = card.findViewById<TextView>(R.id.device_toggle_btn)
        val clearBtn = card.findViewById<TextView>(R.id.device_clear_btn)

        emailTv.text = item.userEmail.ifBlank { getString(R.string.admin_devices_unknown_user) }
        metaTv.text = getString(
            R.string.admin_devices_list_meta,
            item.manufacturer.ifBlank { "—" },
            item.model.ifBlank { "—" },
            item.appVersion.ifBlank { "—" }
        )
        statusTv.text = getString(R.string.admin_devices_list_status, item.deviceStatus)
        // Falls back to the device's own user email, then to an em dash, when there are no linked
        // emails.
        linkedEmailsTv.text = getString(
            R.string.admin_devices_linked_emails,
            item.linkedEmails.ifBlank { item.userEmail.ifBlank { "—" } }
        )
        // The reason line is hidden, not left empty, when there is no ban reason.
        if (item.deviceBanReason.isNullOrBlank()) {
            reasonTv.visibility = View.GONE
        } else {
            reasonTv.visibility = View.VISIBLE
            reasonTv.text = getString(R.string.admin_devices_reason_format, item.deviceBanReason)
        }

        // The status is captured when the card is built, so the button acts on the state from that
        // load; every successful action reloads the list, which rebuilds the cards with fresh
        // status.
        val isBlocked = item.deviceStatus.equals("blocked", ignoreCase = true)
        toggleBtn.text = getString(if (isBlocked) R.string.admin_devices_unban else R.string.admin_devices_block)
        toggleBtn.setOnClickListener {
            // Unban is sent at once, while blocking first asks for a reason in a dialog.
            if (isBlocked) {
                ServerChatsApi.unbanAdminDevice(
                    item.deviceToken,
                    item.androidIdHash,
                    onSuccess = {
                        runOnUiThread {
                            Toast.makeText(this, R.string.admin_devices_unbanned, Toast.LENGTH_SHORT).show()
                            loadServerDevices()
                        }
                    },
                    onFailure = { error ->
                        runOnUiThread {
                            Toast.makeText(this, error.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            } else {
                showBlockReasonDialog(item)
            }
        }

        clearBtn.setOnClickListener {
            // Clearing is sent as soon as the button is tapped; on success the list reloads so the
            // card reflects the server's new state.
            ServerChatsApi.deleteAdminDeviceHistory(
                item.deviceToken,
                item.androidIdHash,
                onSuccess = {
                    runOnUiThread {
                        Toast.makeText(this, R.string.admin_devices_history_cleared, Toast.LENGTH_SHORT).show()
                        loadServerDevices()
                    }
                },
                onFailure = { error ->
                    runOnUiThread {
                        Toast.makeText(this, error.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }

        // Styling and the press effect are applied to the whole card after its texts and listeners
        // are set.
        AdminButtonPalette.apply(card)
        VibePressEffectUtils.install(card)
        return card
    }

    /**
     * Reuses the profile edit dialog layout for the block reason, prefilled with any reason the
     * server already has.
     */
    private fun showBlockReasonDialog(item: ServerChatsApi.AdminDeviceItem) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_profile_edit, null)
        val title = dialogView.findViewById<TextView>(R.id.profile_edit_title)
        val input = dialogView.findViewById<EditText>(R.id.profile_edit_input)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.profile_edit_cancel_btn)
        val saveBtn = dialogView.findViewById<TextView>(R.id.profile_edit_save_btn)

        title.text = getString(R.string.admin_devices_block_title)
        input.hint = getString(R.string.admin_devices_block_reason_hint)
        input.setText(item.deviceBanReason.orEmpty())

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // The transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        cancelBtn.setOnClickListener { dialog.dismiss() }
        saveBtn.setOnClickListener {
            // The reason is trimmed and may be empty; it is sent as it is.
            val reason = input.text?.toString()?.trim().orEmpty()
            ServerChatsApi.blockAdminDevice(
                item.deviceToken,
                item.androidIdHash,
                reason,
                onSuccess = {
                    runOnUiThread {
                        // The dialog closes only on success; on failure it stays open with a
                        // toast, keeping the typed reason for another try.
                        dialog.dismiss()
                        Toast.makeText(this, R.string.admin_devices_blocked, Toast.LENGTH_SHORT).show()
                        loadServerDevices()
                    }
                },
                onFailure = { error ->
                    runOnUiThread {
                        Toast.makeText(this, error.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }

        AdminButtonPalette.apply(dialogView)
        VibePressEffectUtils.install(dialogView)
        dialog.show()
        // The styler is called after show(), on the dialog that is already displayed.
        VibeDialogStyler.style(dialog)
    }

    private fun copyValue(value: String) {
        // Rejects blank text and the em-dash placeholder that bindContent writes for missing
        // values, so the placeholder never reaches the clipboard.
        if (value.isBlank() || value == "—") {
            Toast.makeText(this, R.string.admin_devices_nothing_to_copy, Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The value is stored as plain text under the clip label "device".
        clipboard.setPrimaryClip(ClipData.newPlainText("device", value))
        Toast.makeText(this, R.string.admin_devices_copied, Toast.LENGTH_SHORT).show()
    }
}
