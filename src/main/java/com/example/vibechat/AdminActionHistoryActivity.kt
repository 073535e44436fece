/*
 * Shows administrators a server-side history of admin actions, narrowed by a query string that
 * comes from the search box, a filter chip or a reset. `onCreate` checks admin access first and
 * only then wires the controls and starts the first load. Every load goes through `loadHistory`,
 * which clears the list, asks `ServerChatsApi` for the items matching `currentQuery`, and then
 * shows either the cards or an empty or failure message. The chip labels are then recounted from
 * the same result.
 */
package com.example.vibechat

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminActionHistoryBinding
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Only runs while admin access holds; a non-admin is sent away before any request is made.
 */
class AdminActionHistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminActionHistoryBinding
    /**
     * The query sent to the server, also used to choose between the plain and query-specific
     * status texts; blank means the full history.
     */
    private var currentQuery: String = ""
    private var activeFilterQuery: String = ""
    /**
     * Holds the most recent successful result; a failed load leaves it as it was.
     */
    private var lastItems: List<ServerChatsApi.AdminActionHistoryItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminActionHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Listeners are attached only after the admin check passes, so finishing early returns
        // before any button can start a load.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminActionHistoryActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadHistory() }
            binding.searchBtn.setOnClickListener { applySearch() }
            binding.resetFiltersBtn.setOnClickListener { resetFilters() }
            binding.searchEt.setOnEditorActionListener { _, actionId, event ->
                val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnter) {
                    applySearch()
                    true
                } else {
                    false
                }
            }

            // The chips are bound and "All" is highlighted before the first load, and the pending
            // text is shown while `currentQuery` is still blank.
            setupFilters()
            renderPendingState()
            loadHistory()
        }
    }

    private fun applySearch() {
        // Null text becomes "" and surrounding spaces are dropped, so "  ban " is sent as "ban".
        currentQuery = binding.searchEt.text?.toString()?.trim().orEmpty()
        // A non-blank typed query takes the place of any filter chip, so no chip stays
        // highlighted. A blank query loads the whole history, so "All" is highlighted.
        activeFilterQuery = ""
        setActiveFilter(if (currentQuery.isNotBlank()) null else binding.filterAllTv)
        loadHistory()
    }

    private fun renderPendingState() {
        binding.historyContainer.removeAllViews()
        binding.stateTv.text = getString(R.string.admin_action_history_pending_state)
        binding.hintTv.text = if (currentQuery.isBlank()) {
            getString(R.string.admin_action_history_pending_hint)
        } else {
            getString(R.string.admin_action_history_pending_hint_query, currentQuery)
        }
        binding.emptyTv.text = if (currentQuery.isBlank()) {
            getString(R.string.admin_action_history_empty)
        } else {
            getString(R.string.admin_action_history_empty_query, currentQuery)
        }
        binding.emptyTv.visibility = View.VISIBLE
    }

    private fun loadHistory() {
        // Old cards and the empty message are cleared first, so stale results never stay visible
        // during the request.
        binding.historyContainer.removeAllViews()
        binding.emptyTv.visibility = View.GONE
        binding.stateTv.text = getString(R.string.admin_action_history_loading_state)
        binding.hintTv.text = if (currentQuery.isBlank()) {
            getString(R.string.admin_action_history_loading_hint)
        } else {
            getString(R.string.admin_action_history_loading_hint_query, currentQuery)
        }

        // Both callbacks post their work with runOnUiThread, so the views are changed on the main
        // thread whichever thread the callback arrives on.
        ServerChatsApi.getAdminActionHistory(
            query = currentQuery,
            onSuccess = { items ->
                runOnUiThread {
                    lastItems = items
                    binding.stateTv.text = getString(R.string.admin_action_history_ready, items.size)
                    binding.hintTv.text = if (currentQuery.isBlank()) {
                        getString(R.string.admin_action_history_ready_hint)
                    } else {
                        getString(R.string.admin_action_history_ready_hint_query, currentQuery)
                    }

                    if (items.isEmpty()) {
                        binding.emptyTv.text = if (currentQuery.isBlank()) {
                            getString(R.string.admin_action_history_empty)
                        } else {
                            getString(R.string.admin_action_history_empty_query, currentQuery)
                        }
                        binding.emptyTv.visibility = View.VISIBLE
                    } else {
                        items.forEach { item ->
                            binding.historyContainer.addView(buildHistoryCard(item))
                        }
                    }
                    // Counts come from the list just returned, which the server has already
                    // narrowed by the query. With the "user_" chip active and 5 items back, "All"
                    // shows 5, the users chip shows 5 and the requests chip shows 0.
                    updateFilterCounts(items)
                }
            },
            onFailure = { error ->
                runOnUiThread {
                    binding.stateTv.text = getString(R.string.admin_action_history_failed_state)
                    // A blank error message falls back to the generic failure text.
                    binding.hintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                    binding.emptyTv.text = getString(R.string.admin_action_history_failed_hint)
                    binding.emptyTv.visibility = View.VISIBLE
                    // After a failure every chip shows a count of 0 instead of numbers from an
                    // earlier load.
                    updateFilterCounts(emptyList())
                }
            }
        )
    }

    private fun buildHistoryCard(item: ServerChatsApi.AdminActionHistoryItem): View {
        val row = LayoutInflater.from(this).inflate(R.layout.item_admin_action_history, binding.historyContainer, false)
        val titleTv = row.findViewById<TextView>(R.id.history_title_tv)
        val metaTv = row.findViewById<TextView>(R.id.history_meta_tv)
        val reasonTv = row.findViewById<TextView>(R.id.history_reason_tv)
        val summaryTv = row.findViewById<TextView>(R.id.history_summary_tv)

        // A blank type shows a dash. Locale.ROOT keeps "user_ban" as "USER_BAN" whatever the
        // device language.
        val actionLabel = item.actionType.ifBlank { "—" }.uppercase(Locale.ROOT)
        val target = item.targetEmail.ifBlank { "—" }
        titleTv.text = getString(R.string.admin_action_history_item_title, actionLabel, target)
        metaTv.text = getString(
            R.string.admin_action_history_item_meta,
            item.actorEmail.ifBlank { "—" },
            ChatMessageUtils.formatAdminDate(item.createdAt)
        )
        reasonTv.text = getString(
            R.string.admin_action_history_item_reason,
            item.reason.orEmpty().ifBlank { getString(R.string.admin_action_history_reason_empty) }
        )
        summaryTv.text = getString(
            R.string.admin_action_history_item_summary,
            item.summary.ifBlank { getString(R.string.admin_action_history_summary_empty) }
        )
        return row
    }

    /**
     * Each chip's query is an action-type prefix that must match the one used in
     * `updateFilterCounts`; "" on "All" means no filtering.
     */
    private fun setupFilters() {
        bindFilter(binding.filterAllTv, "")
        bindFilter(binding.filterRequestsTv, "request_")
        bindFilter(binding.filterUsersTv, "user_")
        bindFilter(binding.filterDevicesTv, "device_")
        bindFilter(binding.filterLogsTv, "log_report")
        bindFilter(binding.filterModerationTv, "moderation_")
        bindFilter(binding.filterPasswordTv, "password_recovery")
        setActiveFilter(binding.filterAllTv)
    }

    /**
     * A chip click clears the search box so it cannot contradict the chip. Clearing the text does
     * not start a search, because searches run only from the button or the editor action.
     */
    private fun bindFilter(view: TextView, query: String) {
        view.setOnClickListener {
            activeFilterQuery = query
            currentQuery = query
            binding.searchEt.setText("")
            setActiveFilter(view)
            loadHistory()
        }
    }

    /**
     * Passing null leaves every chip idle. The chips are compared by reference against the one
     * given.
     */
    private fun setActiveFilter(active: TextView?) {
        val idle = R.drawable.admin_support_filter_idle_bg
        val activeBg = R.drawable.admin_support_filter_active_bg
        // This list must hold every chip, or a chip left out would keep its old background.
        listOf(
            binding.filterAllTv,
            binding.filterRequestsTv,
            binding.filterUsersTv,
            binding.filterDevicesTv,
            binding.filterLogsTv,
            binding.filterModerationTv,
            binding.filterPasswordTv
        ).forEach { it.setBackgroundResource(if (it == active) activeBg else idle) }
    }

    /**
     * Has the same effect as tapping the "All" chip: no query, an empty box, "All" highlighted and
     * a fresh load.
     */
    private fun resetFilters() {
        currentQuery = ""
        activeFilterQuery = ""
        binding.searchEt.setText("")
        setActiveFilter(binding.filterAllTv)
        loadHistory()
    }

    private fun updateFilterCounts(items: List<ServerChatsApi.AdminActionHistoryItem>) {
        // The match is a case-sensitive prefix, so "log_report" counts both "log_report" and
        // "log_report_sent", while "LOG_REPORT" is not counted.
        fun countPrefix(prefix: String): Int = items.count { item ->
            item.actionType.startsWith(prefix)
        }
        binding.filterAllTv.text = getString(R.string.admin_action_history_filter_all_count, items.size)
        binding.filterRequestsTv.text = getString(R.string.admin_action_history_filter_requests_count, countPrefix("request_"))
        binding.filterUsersTv.text = getString(R.string.admin_action_history_filter_users_count, countPrefix("user_"))
        binding.filterDevicesTv.text = getString(R.string.admin_action_history_filter_devices_count, countPrefix("device_"))
        binding.filterLogsTv.text = getString(R.string.admin_action_history_filter_logs_count, countPrefix("log_report"))
        binding.filterModerationTv.text = getString(R.string.admin_action_history_filter_moderation_count, countPrefix("moderation_"))
        binding.filterPasswordTv.text = getString(R.string.admin_action_history_filter_password_count, countPrefix("password_recovery"))
    }
}
