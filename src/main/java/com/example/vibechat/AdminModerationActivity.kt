/*
 * Builds an admin screen that lists banned words (each tagged warn or ban) and moderation events
 * from ServerChatsApi, and lets the user add or delete words and delete events. onCreate wires the
 * controls only after AdminAccess.isAdmin returns true, otherwise it closes the screen, and then
 * loadContent starts both list loads. Each load clears its container, shows a loading state, and
 * draws the server reply on the UI thread only if its generation counter still matches. Both loads
 * share the four header counters through renderHeaderCounters, and the applied events search is
 * kept in currentEventsQuery so that later reloads reuse the same filter. Each successful add or
 * delete reloads only the list it changed.
 */
package com.example.vibechat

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
import com.example.vibechat.databinding.ActivityAdminModerationBinding
import kotlinx.coroutines.launch

class AdminModerationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminModerationBinding
    /**
     * Incremented by each loadModerationEvents call, and callbacks compare their captured value
     * against it. For example, if two searches run quickly, the first load captures 1 and the
     * second captures 2. A reply for load 1 that arrives later finds the counter at 2 and is
     * dropped.
     */
    private var eventsLoadGeneration = 0
    /**
     * Works the same way for banned-word loads. Reloads after an add or delete also bump it, so an
     * older refresh still in flight cannot overwrite the newer list.
     */
    private var wordsLoadGeneration = 0
    /**
     * Holds the trimmed search text last applied, and empty means unfiltered. Only
     * applyEventsSearch changes it, so the refresh button keeps the last applied filter even if
     * the search field has been edited since.
     */
    private var currentEventsQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminModerationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The admin check runs inside lifecycleScope, and no listener is attached until it returns
        // true, so controls do nothing before then. If the check fails, finish() closes the screen
        // and no request is ever sent.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminModerationActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { loadContent() }
            binding.addWarnWordBtn.setOnClickListener { showAddWordDialog("warn") }
            binding.addBanWordBtn.setOnClickListener { showAddWordDialog("ban") }
            binding.eventsSearchBtn.setOnClickListener { applyEventsSearch() }
            // Searches on the keyboard's search action or on a hardware Enter key-down. Returning
            // true consumes the event, and only ACTION_DOWN matches, so the key-up of the same
            // press does not search a second time.
            binding.eventsSearchEt.setOnEditorActionListener { _, actionId, event ->
                val isEnterKey = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnterKey) {
                    applyEventsSearch()
                    true
                } else {
                    false
                }
            }

            // An all-null call is the only case that writes the placeholder header texts, shown
            // until the first reply arrives.
            renderHeaderCounters(null, null, null, null)
            loadContent()
        }
    }

    /**
     * Starts both loads at once. Each has its own generation counter and error handling, so a
     * failure in one leaves the other's display intact.
     */
    private fun loadContent() {
        loadBannedWords()
        loadModerationEvents()
    }

    /**
     * Besides the word list, this reply also fills the actions panel (state, hint and summary),
     * because those figures are derived from the word counts.
     */
    private fun loadBannedWords() {
        // Only the latest load's reply is drawn; an earlier one still in flight is dropped.
        val generation = ++wordsLoadGeneration
        // Old cards are removed before the request, so stale entries are never shown next to the
        // loading state.
        binding.wordsContainer.removeAllViews()
        binding.wordsStateTv.text = getString(R.string.admin_moderation_loading_state)
        binding.wordsHintTv.text = getString(R.string.admin_moderation_words_loading_hint)

        ServerChatsApi.getAdminBannedWords(
            onSuccess = { items ->
                runOnUiThread {
                    if (generation != wordsLoadGeneration) return@runOnUiThread
                    // Matching ignores case, and an item whose action is neither warn nor ban is
                    // counted in neither. For example, with 5 items where 2 are "WARN", 2 are
                    // "ban" and 1 is something else, the header shows 5 words, 2 warn and 2 ban.
                    val warnCount = items.count { it.actionType.equals("warn", ignoreCase = true) }
                    val banCount = items.count { it.actionType.equals("ban", ignoreCase = true) }
                    // eventsCount is left null here, so the events header keeps whatever the
                    // events load last wrote.
                    renderHeaderCounters(wordsCount = items.size, warnCount = warnCount, banCount = banCount)
                    binding.wordsStateTv.text = getString(R.string.admin_moderation_words_ready, items.size)
                    binding.wordsHintTv.text = getString(R.string.admin_moderation_words_ready_hint, warnCount, banCount)

                    if (items.isEmpty()) {
                        val emptyTv = TextView(this).apply {
                            text = getString(R.string.admin_moderation_words_empty)
                            setTextColor(getColor(R.color.light_grey))
                            textSize = 13f
                        }
                        binding.wordsContainer.addView(emptyTv)
                    } else {
                        items.forEach { item ->
                            binding.wordsContainer.addView(buildWordCard(item))
                        }
                    }

                    binding.actionsStateTv.text = getString(R.string.admin_moderation_actions_ready)
                    binding.actionsHintTv.text = getString(R.string.admin_moderation_actions_ready_hint)
                    binding.actionsSummaryTv.text = getString(
                        R.string.admin_moderation_actions_summary,
                        warnCount,
                        banCount
                    )
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (generation != wordsLoadGeneration) return@runOnUiThread
                    // On failure the word, warn and ban headers drop to 0, while the events header
                    // is left untouched.
                    renderHeaderCounters(wordsCount = 0, eventsCount = null, warnCount = 0, banCount = 0)
                    binding.wordsStateTv.text = getString(R.string.admin_moderation_failed_state)
                    // A blank server error falls back to the generic message. The same rule
                    // applies in every onError handler below.
                    binding.wordsHintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                    binding.actionsStateTv.text = getString(R.string.admin_moderation_failed_state)
                    binding.actionsHintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                    binding.actionsSummaryTv.text = getString(R.string.admin_moderation_actions_failed_summary)
                }
            }
        )
    }

    private fun loadModerationEvents() {
        // Only the latest load's reply is drawn; an earlier one still in flight is dropped.
        val generation = ++eventsLoadGeneration
        binding.eventsContainer.removeAllViews()
        binding.eventsStateTv.text = getString(R.string.admin_moderation_loading_state)
        // When a filter is active, the loading hint names the query so the user can see which
        // search is running.
        binding.eventsHintTv.text = if (currentEventsQuery.isBlank()) {
            getString(R.string.admin_moderation_events_loading_hint)
        } else {
            getString(R.string.admin_moderation_events_filtered_loading_hint, currentEventsQuery)
        }

        ServerChatsApi.getAdminModerationEvents(
            query = currentEventsQuery,
            onSuccess = { items ->
                runOnUiThread {
                    if (generation != eventsLoadGeneration) return@runOnUiThread
                    renderHeaderCounters(eventsCount = items.size)
                    binding.eventsStateTv.text = getString(R.string.admin_moderation_events_ready, items.size)
                    // Reads currentEventsQuery at reply time. A new search changes it and bumps
                    // the generation in the same UI-thread call, so any reply that passes the
                    // check above was requested with this same query.
                    binding.eventsHintTv.text = if (currentEventsQuery.isBlank()) {
                        getString(R.string.admin_moderation_events_ready_hint)
                    } else {
                        getString(R.string.admin_moderation_events_filtered_hint, currentEventsQuery)
                    }

                    if (items.isEmpty()) {
                        val emptyTv = TextView(this).apply {
                            text = if (currentEventsQuery.isBlank()) {
                                getString(R.string.admin_moderation_events_empty)
                            } else {
                                getString(R.string.admin_moderation_events_empty_query, currentEventsQuery)
                            }
                            setTextColor(getColor(R.color.light_grey))
                            textSize = 13f
                        }
                        binding.eventsContainer.addView(emptyTv)
                    } else {
                        items.forEach { item ->
                            binding.eventsContainer.addView(buildEventCard(item))
                        }
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (generation != eventsLoadGeneration) return@runOnUiThread
                    // Only the events header resets to 0 on failure, and the word-related counters
                    // stay as they were.
                    renderHeaderCounters(eventsCount = 0)
                    binding.eventsStateTv.text = getString(R.string.admin_moderation_failed_state)
                    binding.eventsHintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                }
            }
        )
    }

    /**
     * Inflates one banned-word row with attachToRoot false. The container supplies layout params,
     * and the caller adds the row itself.
     */
    private fun buildWordCard(item: ServerChatsApi.AdminBannedWordItem): View {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.item_admin_banned_word, binding.wordsContainer, false)
        val wordTitleTv = row.findViewById<TextView>(R.id.word_value_tv)
        val wordMetaTv = row.findViewById<TextView>(R.id.word_meta_tv)
        val wordReasonTv = row.findViewById<TextView>(R.id.word_reason_tv)
        val wordDeleteBtn = row.findViewById<TextView>(R.id.word_delete_btn)

        wordTitleTv.text = item.word
        // The action type is shown uppercased, and the creation time is formatted by
        // ChatMessageUtils.formatAdminDate.
        wordMetaTv.text = getString(
            R.string.admin_moderation_word_meta,
            item.actionType.uppercase(),
            ChatMessageUtils.formatAdminDate(item.createdAt)
        )
        // A null or blank reason is replaced by the "reason empty" text rather than shown as an
        // empty line.
        wordReasonTv.text = getString(
            R.string.admin_moderation_word_reason,
            item.reason.orEmpty().ifBlank { getString(R.string.admin_moderation_reason_empty) }
        )
        // Deleting a word first opens a danger confirmation dialog, and the block passed to it
        // sends the delete request. On success the whole list is reloaded rather than just this
        // card being removed, so the counters stay in step with the server.
        wordDeleteBtn.setOnClickListener {
            ChatDialogUtils.showDangerConfirmDialog(
                context = this,
                title = getString(R.string.admin_moderation_delete_word_title),
                message = getString(R.string.admin_moderation_delete_word_message, item.word),
                positiveText = getString(R.string.delete)
            ) {
                ServerChatsApi.deleteAdminBannedWord(
                    id = item.id,
                    onSuccess = {
                        runOnUiThread {
                            Toast.makeText(this, R.string.admin_moderation_word_deleted, Toast.LENGTH_SHORT).show()
                            loadBannedWords()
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

        // The palette and press effect are applied after all texts and listeners are set on the
        // row.
        AdminButtonPalette.apply(row)
        VibePressEffectUtils.install(row)
        return row
    }

    private fun buildEventCard(item: ServerChatsApi.AdminModerationEventItem): View {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.item_admin_moderation_event, binding.eventsContainer, false)
        val eventTitleTv = row.findViewById<TextView>(R.id.event_title_tv)
        val eventMetaTv = row.findViewById<TextView>(R.id.event_meta_tv)
        val eventMessageTv = row.findViewById<TextView>(R.id.event_message_tv)
        val eventReasonTv = row.findViewById<TextView>(R.id.event_reason_tv)
        val eventDeleteBtn = row.findViewById<TextView>(R.id.event_delete_btn)

        // Blank email, trigger word or message are each shown as a dash so that no field renders
        // empty.
        eventTitleTv.text = getString(
            R.string.admin_moderation_event_title,
            item.userEmail.ifBlank { "—" },
            item.actionType.uppercase()
        )
        eventMetaTv.text = getString(
            R.string.admin_moderation_event_meta,
            item.triggerWord.ifBlank { "—" },
            ChatMessageUtils.formatAdminDate(item.createdAt)
        )
        eventMessageTv.text = getString(
            R.string.admin_moderation_event_message,
            item.matchedMessage.ifBlank { "—" }
        )
        eventReasonTv.text = getString(
            R.string.admin_moderation_event_reason,
            item.reasonSentToUser.orEmpty().ifBlank { getString(R.string.admin_moderation_reason_empty) }
        )
        // Unlike word deletion, the event delete request is sent at once with no confirmation.
        // Success reloads the events with the current search filter.
        eventDeleteBtn.setOnClickListener {
            ServerChatsApi.deleteAdminModerationEvent(
                id = item.id,
                onSuccess = {
                    runOnUiThread {
                        Toast.makeText(this, R.string.admin_moderation_event_deleted, Toast.LENGTH_SHORT).show()
                        loadModerationEvents()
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

        AdminButtonPalette.apply(row)
        VibePressEffectUtils.install(row)
        return row
    }

    /**
     * Trimming means a query of only spaces becomes empty and loads the unfiltered list.
     */
    private fun applyEventsSearch() {
        currentEventsQuery = binding.eventsSearchEt.text?.toString()?.trim().orEmpty()
        loadModerationEvents()
    }

    /**
     * A null argument leaves that header unchanged, and a non-null one rewrites it. For example,
     * renderHeaderCounters(eventsCount = 3) updates only the events header. The placeholders are
     * written only when all four arguments are null.
     */
    private fun renderHeaderCounters(
        wordsCount: Int? = null,
        eventsCount: Int? = null,
        warnCount: Int? = null,
        banCount: Int? = null
    ) {
        wordsCount?.let {
            binding.headerWordsTv.text = getString(R.string.admin_moderation_header_words, it)
        }
        eventsCount?.let {
            binding.headerEventsTv.text = getString(R.string.admin_moderation_header_events, it)
        }
        warnCount?.let {
            binding.headerWarnTv.text = getString(R.string.admin_moderation_header_warn, it)
        }
        banCount?.let {
            binding.headerBanTv.text = getString(R.string.admin_moderation_header_ban, it)
        }
        if (wordsCount == null && eventsCount == null && warnCount == null && banCount == null) {
            binding.headerWordsTv.text = getString(R.string.admin_moderation_header_words_placeholder)
            binding.headerEventsTv.text = getString(R.string.admin_moderation_header_events_placeholder)
            binding.headerWarnTv.text = getString(R.string.admin_moderation_header_warn_placeholder)
            binding.headerBanTv.text = getString(R.string.admin_moderation_header_ban_placeholder)
        }
    }

    private fun showAddWordDialog(actionType: String) {
        // Reuses the profile edit dialog layout for word entry and inflates it with no parent,
        // since the dialog owns the view.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_profile_edit, null)
        val title = dialogView.findViewById<TextView>(R.id.profile_edit_title)
        val input = dialogView.findViewById<EditText>(R.id.profile_edit_input)
        val cancel = dialogView.findViewById<TextView>(R.id.profile_edit_cancel_btn)
        val save = dialogView.findViewById<TextView>(R.id.profile_edit_save_btn)

        // Any action type other than "ban" gets the warn title, and the same split picks the
        // default reason below.
        title.text = if (actionType == "ban") {
            getString(R.string.admin_moderation_add_ban_title)
        } else {
            getString(R.string.admin_moderation_add_warn_title)
        }
        input.hint = getString(R.string.admin_moderation_add_word_hint)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        cancel.setOnClickListener { dialog.dismiss() }
        // Blank input only shows a toast and keeps the dialog open. A server error also keeps it
        // open, so the user can retry without retyping. The dialog is dismissed only on success.
        save.setOnClickListener {
            val word = input.text?.toString()?.trim().orEmpty()
            if (word.isBlank()) {
                Toast.makeText(this, R.string.admin_moderation_word_blank, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            ServerChatsApi.addAdminBannedWord(
                word = word,
                actionType = actionType,
                reason = if (actionType == "ban") {
                    getString(R.string.admin_moderation_default_ban_reason)
                } else {
                    getString(R.string.admin_moderation_default_warn_reason)
                },
                onSuccess = {
                    runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(this, R.string.admin_moderation_word_added, Toast.LENGTH_SHORT).show()
                        loadBannedWords()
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
        dialog.show()
        // Styling runs after show(), when the dialog's window and content views have been created.
        VibeDialogStyler.style(dialog)
    }
}
