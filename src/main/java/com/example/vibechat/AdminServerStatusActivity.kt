/*
 * Shows an admin-only screen reporting the server's health, fetched with
 * ServerChatsApi.getAdminServerStatus and rendered into labelled rows and two progress bars. On
 * creation a coroutine first checks AdminAccess.isAdmin and closes the screen if that check fails.
 * Only after the check does it wire the buttons and run the first load. Each load puts the screen
 * into a loading state, and the success or error callback switches to the UI thread before
 * updating views. Both outcomes end in bindStatus, which fills every row from the status or resets
 * them all to placeholders when given null.
 */
package com.example.vibechat

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminServerStatusBinding
import kotlinx.coroutines.launch

class AdminServerStatusActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminServerStatusBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminServerStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The admin check runs inside lifecycleScope, so the layout is already visible while it
        // runs. The back and refresh listeners and the first load are set up only after it passes,
        // so a non-admin never triggers a status request.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminServerStatusActivity)) {
                finish()
                return@launch
            }
            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadStatus() }
            loadStatus()
        }
    }

    private fun loadStatus() {
        // Resets the state and hint texts and hides the error line before each request, so a
        // refresh after a failure starts from a clean loading state.
        binding.stateTv.text = getString(R.string.admin_server_status_loading_state)
        binding.hintTv.text = getString(R.string.admin_server_status_loading_hint)
        binding.errorTv.visibility = View.GONE
        ServerChatsApi.getAdminServerStatus(
            onSuccess = { status ->
                runOnUiThread {
                    binding.stateTv.text = getString(R.string.admin_server_status_ready_state)
                    binding.hintTv.text = getString(R.string.admin_server_status_ready_hint)
                    bindStatus(status)
                }
            },
            onError = { error ->
                runOnUiThread {
                    binding.stateTv.text = getString(R.string.admin_server_status_failed_state)
                    // A blank error message from the API falls back to the generic "something went
                    // wrong" text.
                    binding.hintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                    binding.errorTv.visibility = View.VISIBLE
                    binding.errorTv.text = getString(R.string.admin_server_status_failed_hint)
                    // Passing null clears values left over from an earlier successful load, so a
                    // failure never shows stale figures.
                    bindStatus(null)
                }
            },
        )
    }

    private fun bindStatus(status: ServerChatsApi.AdminServerStatus?) {
        // The null branch writes a placeholder into every row and zeroes both bars. The API, push,
        // health, database and Redis rows use the "unknown" text, while the counters, uptime and
        // last request use a dash.
        if (status == null) {
            binding.apiValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_api_label),
                getString(R.string.admin_server_status_unknown),
            )
            binding.pushValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_push_label),
                getString(R.string.admin_server_status_unknown),
            )
            binding.pendingValueTv.text = "—"
            binding.supportValueTv.text = "—"
            binding.healthValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_health_label),
                getString(R.string.admin_server_status_unknown),
            )
            binding.pgValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_pg_label),
                getString(R.string.admin_server_status_unknown),
            )
            binding.redisValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_redis_label),
                getString(R.string.admin_server_status_unknown),
            )
            binding.uptimeValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_uptime_label),
                "—",
            )
            binding.lastRequestValueTv.text = getString(
                R.string.admin_server_status_line,
                getString(R.string.admin_server_status_last_request_label),
                "—",
            )
            binding.pendingBar.progress = 0
            binding.supportBar.progress = 0
            return
        }

        val apiText = if (status.apiOk) getString(R.string.admin_server_status_ok)
        else getString(R.string.admin_server_status_bad)
        val pushText = if (status.pushOk) getString(R.string.admin_server_status_ok)
        else getString(R.string.admin_server_status_bad)
        binding.apiValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_api_label),
            apiText,
        )
        binding.pushValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_push_label),
            pushText,
        )
        binding.pendingValueTv.text = getString(
            R.string.admin_server_status_counter,
            getString(R.string.admin_server_status_pending_label),
            status.pendingRequests,
        )
        binding.supportValueTv.text = getString(
            R.string.admin_server_status_counter,
            getString(R.string.admin_server_status_support_label),
            status.supportUnread,
        )
        // A blank health summary is shown as "unknown" rather than as an empty value.
        val healthText = status.healthSummary.ifBlank {
            getString(R.string.admin_server_status_unknown)
        }
        binding.healthValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_health_label),
            healthText,
        )

        // pgOk and redisOk are three-state: null becomes "unknown" and is kept separate from
        // false, which becomes "bad".
        val pgText = when (status.pgOk) {
            true -> getString(R.string.admin_server_status_ok)
            false -> getString(R.string.admin_server_status_bad)
            null -> getString(R.string.admin_server_status_unknown)
        }
        val redisText = when (status.redisOk) {
            true -> getString(R.string.admin_server_status_ok)
            false -> getString(R.string.admin_server_status_bad)
            null -> getString(R.string.admin_server_status_unknown)
        }
        binding.pgValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_pg_label),
            pgText,
        )
        binding.redisValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_redis_label),
            redisText,
        )
        // A missing uptime shows a dash. The last-request time is always passed to
        // ChatMessageUtils.formatAdminDate, even when it may be empty.
        val uptimeText = status.uptimeSeconds?.let { formatUptime(it) } ?: "—"
        val lastRequestText = ChatMessageUtils.formatAdminDate(status.lastRequestAt)
        binding.uptimeValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_uptime_label),
            uptimeText,
        )
        binding.lastRequestValueTv.text = getString(
            R.string.admin_server_status_line,
            getString(R.string.admin_server_status_last_request_label),
            lastRequestText,
        )

        // Only the bar values are clamped to the range 0 to 100, while the counter texts above
        // keep the real numbers. For example, 250 pending requests still reads 250 but fills the
        // bar to 100, and -3 sets it to 0.
        binding.pendingBar.progress = status.pendingRequests.coerceAtLeast(0).coerceAtMost(100)
        binding.supportBar.progress = status.supportUnread.coerceAtLeast(0).coerceAtMost(100)
    }

    /**
     * Splits the seconds into whole days, hours and minutes and drops the leftover seconds.
     * Negative input counts as 0. For example, 90061 gives 1 day, 1 hour and 1 minute and uses the
     * days format, while 3700 gives 0 days and uses the hours format with 1 hour and 1 minute.
     */
    private fun formatUptime(seconds: Long): String {
        val safe = seconds.coerceAtLeast(0)
        val days = safe / 86_400
        val hours = (safe % 86_400) / 3_600
        val minutes = (safe % 3_600) / 60
        return if (days > 0) {
            getString(R.string.admin_server_status_uptime_days, days, hours, minutes)
        } else {
            getString(R.string.admin_server_status_uptime_hours, hours, minutes)
        }
    }
}
