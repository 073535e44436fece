/*
 * Shows admins a list of device attempts. onCreate first checks admin status through AdminAccess
 * and closes the screen for non-admins before wiring any controls. loadAttempts asks
 * ServerChatsApi for attempts matching currentQuery, then on the UI thread either fills the
 * container with one card per item from buildAttemptCard or shows the empty or error state. Each
 * card's clear button opens a confirmation dialog; confirming clears that device's attempts on the
 * server and reloads the list on success.
 */
package com.example.vibechat

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminDeviceAttemptsBinding
import kotlinx.coroutines.launch

class AdminDeviceAttemptsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAdminDeviceAttemptsBinding
    /**
     * Changed and compared only on the UI thread: it is incremented in loadAttempts and checked
     * inside runOnUiThread callbacks.
     */
    private var loadGeneration = 0
    /**
     * Trimmed search text, empty when there is no filter. It is set only by applySearch and read
     * both when sending a request and when picking hint strings for its reply.
     */
    private var currentQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminDeviceAttemptsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Listeners are attached only after the check returns true, so until then the buttons and
        // search field do nothing. A false result, including one caused by a network error,
        // finishes the activity.
        lifecycleScope.launch {
            val isAdmin = AdminAccess.isAdmin(this@AdminDeviceAttemptsActivity)
            if (!isAdmin) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadAttempts() }
            binding.searchBtn.setOnClickListener { applySearch() }
            // Handles both the keyboard's search action and a hardware Enter key. Only Enter's
            // ACTION_DOWN counts, so a single key press does not search twice on its down and up
            // events.
            binding.searchEt.setOnEditorActionListener { _, actionId, event ->
                val isEnterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnterKey) {
                    applySearch()
                    true
                } else {
                    false
                }
            }
            loadAttempts()
        }
    }

    private fun loadAttempts() {
        // Only the latest load's reply is drawn; an earlier one still in flight is dropped.
        val generation = ++loadGeneration
        binding.loadingPb.visibility = View.VISIBLE
        // Old cards are removed at once, so stale results never stay visible while a new load is
        // running.
        binding.attemptsContainer.removeAllViews()
        binding.emptyTv.visibility = View.GONE
        binding.stateTv.text = getString(R.string.admin_device_attempts_state_loading)
        binding.hintTv.text = getString(R.string.admin_device_attempts_loading_hint)
        ServerChatsApi.getAdminDeviceAttempts(
            query = currentQuery,
            onSuccess = { items ->
                runOnUiThread {
                    if (generation != loadGeneration) return@runOnUiThread
                    binding.loadingPb.visibility = View.GONE
                    // For an empty result, the hint names the query when one is set, so a search
                    // for "pixel" puts that text into the empty-query hint.
                    if (items.isEmpty()) {
                        binding.stateTv.text = getString(R.string.admin_device_attempts_state_empty)
                        binding.hintTv.text = if (currentQuery.isBlank()) {
                            getString(R.string.admin_device_attempts_empty_hint)
                        } else {
                            getString(R.string.admin_device_attempts_empty_query_hint, currentQuery)
                        }
                        binding.emptyTv.visibility = View.VISIBLE
                        return@runOnUiThread
                    }

                    binding.stateTv.text = getString(R.string.admin_device_attempts_state_ready, items.size)
                    binding.hintTv.text = if (currentQuery.isBlank()) {
                        getString(R.string.admin_device_attempts_ready_hint)
                    } else {
                        getString(R.string.admin_device_attempts_filtered_hint, currentQuery)
                    }
                    items.forEach { item ->
                        binding.attemptsContainer.addView(buildAttemptCard(item))
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (generation != loadGeneration) return@runOnUiThread
                    binding.loadingPb.visibility = View.GONE
                    binding.emptyTv.visibility = View.VISIBLE
                    binding.stateTv.text = getString(R.string.admin_device_attempts_state_failed)
                    binding.hintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                }
            }
        )
    }

    private fun applySearch() {
        // Null text or whitespace-only input gives an empty query, which the hint choices treat as
        // unfiltered.
        currentQuery = binding.searchEt.text?.toString()?.trim().orEmpty()
        loadAttempts()
    }

    private fun buildAttemptCard(item: ServerChatsApi.AdminDeviceAttemptItem): View {
        // Inflated with the container as parent but not attached, so the layout params match the
        // container while addView in loadAttempts does the attaching.
        val view = LayoutInflater.from(this).inflate(R.layout.item_admin_device_attempt, binding.attemptsContainer, false)
        val titleTv = view.findViewById<TextView>(R.id.attempt_title_tv)
        val metaTv = view.findViewById<TextView>(R.id.attempt_meta_tv)
        val reasonTv = view.findViewById<TextView>(R.id.attempt_reason_tv)
        val tokenTv = view.findViewById<TextView>(R.id.attempt_token_tv)
        val clearBtn = view.findViewById<TextView>(R.id.attempt_clear_btn)

        // The title falls back from email to username, then to a generic unknown-user string.
        titleTv.text = item.attemptedEmail.ifBlank {
            item.attemptedUsername.ifBlank { getString(R.string.admin_devices_unknown_user) }
        }
        // Each blank device field is shown as a dash, so the format string always receives three
        // values.
        metaTv.text = getString(
            R.string.admin_device_attempts_meta,
            item.manufacturer.ifBlank { "—" },
            item.model.ifBlank { "—" },
            item.appVersion.ifBlank { "—" }
        )
        reasonTv.text = getString(
            R.string.admin_device_attempts_reason_format,
            item.reason.ifBlank { getString(R.string.admin_device_attempts_reason_unknown) }
        )
        // Shows the device token, or the Android ID hash when the token is blank, or a dash when
        // both are blank.
        tokenTv.text = getString(
            R.string.admin_device_attempts_token_format,
            item.deviceToken.ifBlank { item.androidIdHash.ifBlank { "—" } }
        )
        clearBtn.setOnClickListener { showClearDialog(item) }
        return view
    }

    private fun showClearDialog(item: ServerChatsApi.AdminDeviceAttemptItem) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_device_attempts_clear_title))
            .setMessage(getString(R.string.admin_device_attempts_clear_message))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.admin_device_attempts_clear_btn) { _, _ ->
                ServerChatsApi.clearAdminDeviceAttempts(
                    deviceToken = item.deviceToken,
                    androidIdHash = item.androidIdHash,
                    onSuccess = {
                        runOnUiThread {
                            Toast.makeText(this, R.string.admin_device_attempts_cleared, Toast.LENGTH_SHORT).show()
                            // A successful clear starts a fresh load with the current query. That
                            // load also bumps the generation, which drops any earlier load still
                            // pending.
                            loadAttempts()
                        }
                    },
                    onError = { error ->
                        runOnUiThread {
                            // On failure only a toast appears, and the list is left as it was.
                            Toast.makeText(this, error.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
            .show()
    }
}
