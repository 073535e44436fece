/*
 * An admin-only screen that shows device and app details, the last stored crash, a local log
 * preview and a list of log reports fetched from the server. On start, a coroutine checks admin
 * access and closes the screen for anyone else before any button is wired. After that, bindContent
 * fills the local sections and then calls loadServerReports. The fetched list is cached in
 * allServerReports, and each change of filter or query rebuilds the visible cards from that cache
 * through applyReportFilters without a new request. Opening or archiving a card updates that
 * report on the server and then reloads the whole list.
 */
package com.example.vibechat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminLogsBinding
import kotlinx.coroutines.launch

class AdminLogsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAdminLogsBinding
    private var pendingExportName: String? = null
    /**
     * Holds the text to write while the document picker is open, because the CreateDocument
     * contract carries only the file name. The launcher callback clears it on every result, so a
     * cancelled save leaves nothing behind for the next one.
     */
    private var pendingExportText: String? = null
    /**
     * Last list returned by the server, or empty after an error. Every filtered render reads from
     * this list.
     */
    private var allServerReports: List<ServerChatsApi.AdminLogReportItem> = emptyList()
    /**
     * Expected to be "all", "new", "viewed" or "archived". In applyReportFilters, any other value
     * shows every report.
     */
    private var currentFilter: String = "all"
    /**
     * Raw search text; applyReportFilters trims and lowercases it before matching.
     */
    private var currentQuery: String = ""

    /**
     * Registered as a field so that registration happens before the activity starts, as the result
     * API requires. The picker returns a null uri when the user cancels.
     */
    private val saveLogLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val text = pendingExportText
        pendingExportName = null
        pendingExportText = null
        // Both export fields are already cleared, so returning here simply drops the pending save.
        if (uri == null || text == null) return@registerForActivityResult
        try {
            // use closes the stream after the UTF-8 bytes are written.
            contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(text.toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(this, R.string.admin_logs_saved, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.settings_send_logs_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The admin check runs inside lifecycleScope. All listeners and the first load are set up
        // only after it passes, so a non-admin never triggers the server fetch and, before the
        // check ends, the buttons do nothing.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminLogsActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            binding.refreshBtn.setOnClickListener { bindContent() }
            binding.shareLogsBtn.setOnClickListener { AppLogUtils.shareLogs(this@AdminLogsActivity) }
            binding.openSettingsBtn.setOnClickListener {
                startActivity(Intent(this@AdminLogsActivity, SettingsActivity::class.java))
            }
            binding.copyCrashBtn.setOnClickListener { copyCrash() }
            binding.filterAllTv.setOnClickListener { setFilter("all") }
            binding.filterNewTv.setOnClickListener { setFilter("new") }
            binding.filterViewedTv.setOnClickListener { setFilter("viewed") }
            binding.filterArchivedTv.setOnClickListener { setFilter("archived") }
            // Rereads the field directly, even though the text watcher normally keeps currentQuery
            // in step already.
            binding.searchBtn.setOnClickListener {
                currentQuery = binding.searchEt.text?.toString().orEmpty()
                applyReportFilters()
            }
            // setText("") fires afterTextChanged, which filters once with the filter already set
            // to "all". The explicit call below then renders again after the chip selection is
            // updated.
            binding.resetFiltersBtn.setOnClickListener {
                currentFilter = "all"
                currentQuery = ""
                binding.searchEt.setText("")
                updateFilterSelection()
                applyReportFilters()
            }
            // Every edit filters the cached list locally, so typing never causes a network call.
            binding.searchEt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    currentQuery = s?.toString().orEmpty()
                    applyReportFilters()
                }
            })
            updateFilterSelection()
            bindContent()
        }
    }

    /**
     * Rereads the crash and log files on each refresh, so new local logs appear without restarting
     * the screen.
     */
    private fun bindContent() {
        val crashText = AppLogUtils.readLastCrash(this).trim()
        val logText = AppLogUtils.readLogPreview(this).trim()

        binding.deviceValueTv.text = getString(
            R.string.admin_logs_device_value,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE
        )
        // getPackageInfo throws when the package is not found; that case and a null versionName
        // both show "unknown".
        binding.versionValueTv.text = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }

        // Placeholder text that stays in place until one of loadServerReports' callbacks replaces
        // it.
        binding.serverStateTv.text = getString(R.string.admin_logs_server_pending)
        binding.serverHintTv.text = getString(R.string.admin_logs_server_pending_hint)

        if (crashText.isBlank()) {
            binding.crashStateTv.text = getString(R.string.admin_logs_crash_none)
            binding.crashPreviewTv.text = getString(R.string.admin_logs_crash_none_hint)
        } else {
            binding.crashStateTv.text = getString(R.string.admin_logs_crash_found)
            // The crash preview is capped at 1200 characters and the log preview below at 2200.
            // copyCrash still copies the full crash text.
            binding.crashPreviewTv.text = crashText.take(1200)
        }

        binding.logPreviewTv.text = if (logText.isBlank()) getString(R.string.admin_logs_preview_empty) else logText.take(2200)
        loadServerReports()
    }

    /**
     * Clears the old cards and hides the empty label before the request. The callbacks post their
     * work through runOnUiThread before touching any views.
     */
    private fun loadServerReports() {
        binding.serverLoadingPb.visibility = View.VISIBLE
        binding.serverReportsContainer.removeAllViews()
        binding.serverReportsEmptyTv.visibility = View.GONE

        ServerChatsApi.getAdminLogReports(
            onSuccess = { reports ->
                runOnUiThread {
                    binding.serverLoadingPb.visibility = View.GONE
                    allServerReports = reports
                    if (reports.isEmpty()) {
                        binding.serverStateTv.text = getString(R.string.admin_logs_server_pending)
                        binding.serverHintTv.text = getString(R.string.admin_logs_server_pending_hint)
                        binding.serverReportsEmptyTv.visibility = View.VISIBLE
                        binding.serverReportsEmptyTv.text = getString(R.string.admin_logs_server_empty)
                    } else {
                        // Counts only statuses equal to "new", ignoring case. A blank status is
                        // not counted here, although applyReportFilters treats it as new.
                        val newCount = reports.count { it.status.equals("new", ignoreCase = true) }
                        binding.serverStateTv.text = getString(R.string.admin_logs_server_ready, reports.size, newCount)
                        binding.serverHintTv.text = getString(R.string.admin_logs_server_ready_hint)
                    }
                    // Renders through the current filter and query, so a refresh keeps the admin's
                    // selection.
                    applyReportFilters()
                }
            },
            onError = { error ->
                runOnUiThread {
                    binding.serverLoadingPb.visibility = View.GONE
                    // With the cache emptied, a later filter or query change shows the
                    // server-empty message instead of this failure text.
                    allServerReports = emptyList()
                    binding.serverReportsEmptyTv.visibility = View.VISIBLE
                    binding.serverReportsEmptyTv.text = getString(R.string.admin_logs_server_failed)
                    binding.serverStateTv.text = getString(R.string.admin_logs_server_failed)
                    // Shows the server's error text, or the generic message when that text is
                    // blank.
                    binding.serverHintTv.text = error.ifBlank { getString(R.string.something_went_wrong) }
                    binding.serverReportsContainer.removeAllViews()
                }
            }
        )
    }

    private fun setFilter(filter: String) {
        // Returns early when the same chip is tapped again, which avoids rebuilding every card.
        if (currentFilter == filter) return
        currentFilter = filter
        updateFilterSelection()
        applyReportFilters()
    }

    private fun updateFilterSelection() {
        binding.filterAllTv.isSelected = currentFilter == "all"
        binding.filterNewTv.isSelected = currentFilter == "new"
        binding.filterViewedTv.isSelected = currentFilter == "viewed"
        binding.filterArchivedTv.isSelected = currentFilter == "archived"
    }

    /**
     * Example: a status of "  Viewed " becomes "viewed" and matches the viewed filter, and a blank
     * status counts as "new". A query of " A1 " becomes "a1" and matches a deviceInfo of "Phone
     * A1".
     */
    private fun applyReportFilters() {
        val query = currentQuery.trim().lowercase()
        val filtered = allServerReports.filter { item ->
            val status = item.status.trim().lowercase().ifBlank { "new" }
            val matchesStatus = when (currentFilter) {
                "archived" -> status == "archived"
                "viewed" -> status == "viewed"
                "new" -> status == "new"
                else -> true
            }
            if (!matchesStatus) return@filter false
            if (query.isBlank()) return@filter true
            // Fields are joined with single spaces, so a query that contains a space can match
            // across the end of one field and the start of the next.
            val haystack = listOf(
                item.userEmail,
                item.appVersion,
                item.deviceInfo,
                item.androidVersion,
                item.logText
            ).joinToString(" ").lowercase()
            haystack.contains(query)
        }

        binding.serverReportsContainer.removeAllViews()
        // Tells apart a server that returned nothing from a filter that hid every report.
        if (filtered.isEmpty()) {
            binding.serverReportsEmptyTv.visibility = View.VISIBLE
            binding.serverReportsEmptyTv.text = if (allServerReports.isEmpty()) {
                getString(R.string.admin_logs_server_empty)
            } else {
                getString(R.string.admin_logs_filtered_empty)
            }
            return
        }

        binding.serverReportsEmptyTv.visibility = View.GONE
        filtered.forEach { item ->
            binding.serverReportsContainer.addView(buildServerCard(item))
        }
    }

    /**
     * Inflates with the container as parent to get its layout params, but does not attach;
     * applyReportFilters adds the card itself.
     */
    private fun buildServerCard(item: ServerChatsApi.AdminLogReportItem): View {
        val card = layoutInflater.inflate(R.layout.item_admin_log_report, binding.serverReportsContainer, false)
        val emailTv = card.findViewById<TextView>(R.id.report_email_tv)
        val metaTv = card.findViewById<TextView>(R.id.report_meta_tv)
        val statusTv = card.findViewById<TextView>(R.id.report_status_tv)
        val previewTv = card.findViewById<TextView>(R.id.report_preview_tv)
        val openBtn = card.findViewById<TextView>(R.id.report_open_btn)
        val archiveBtn = card.findViewById<TextView>(R.id.report_archive_btn)

        emailTv.text = item.userEmail
        metaTv.text = getString(
            R.string.admin_logs_report_meta,
            item.appVersion.ifBlank { "—" },
            item.deviceInfo.ifBlank { "—" },
            ChatMessageUtils.formatAdminDate(item.createdAt)
        )
        // Shows the status exactly as the server sent it, not in the normalized form used for
        // filtering.
        statusTv.text = getString(R.string.admin_logs_report_status, item.status)
        // take(280) runs before ifBlank, so a log that is empty or all whitespace shows the
        // placeholder.
        previewTv.text = item.logText.take(280).ifBlank { getString(R.string.admin_logs_preview_empty) }

        // Sends the update with archive = false before showing the dialog. The dialog gets the
        // item captured when the card was built, so its status line shows the status from before
        // the update. The list is then reloaded behind the open dialog.
        openBtn.setOnClickListener {
            ServerChatsApi.updateAdminLogReportStatus(
                reportId = item.id,
                archive = false,
                onSuccess = {
                    runOnUiThread {
                        showLogDialog(item)
                        loadServerReports()
                    }
                },
                onError = { error ->
                    runOnUiThread {
                        Toast.makeText(this, error.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        // On success, the archived card disappears or moves on reload, depending on the active
        // filter.
        archiveBtn.setOnClickListener {
            ServerChatsApi.updateAdminLogReportStatus(
                reportId = item.id,
                archive = true,
                onSuccess = {
                    runOnUiThread {
                        Toast.makeText(this, R.string.admin_logs_archived, Toast.LENGTH_SHORT).show()
                        loadServerReports()
                    }
                },
                onError = { error ->
                    runOnUiThread {
                        Toast.makeText(this, error.ifBlank { getString(R.string.something_went_wrong) }, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        // Applied after the listeners are set, and to the whole card view tree.
        AdminButtonPalette.apply(card)
        VibePressEffectUtils.install(card)
        return card
    }

    private fun showLogDialog(item: ServerChatsApi.AdminLogReportItem) {
        // A null parent is passed because the dialog supplies the container for the view.
        val dialogView = layoutInflater.inflate(R.layout.dialog_admin_log_view, null)
        val titleTv = dialogView.findViewById<TextView>(R.id.dialog_title_tv)
        val bodyTv = dialogView.findViewById<TextView>(R.id.dialog_body_tv)
        val saveBtn = dialogView.findViewById<TextView>(R.id.dialog_save_btn)
        val shareBtn = dialogView.findViewById<TextView>(R.id.dialog_share_btn)
        val closeBtn = dialogView.findViewById<TextView>(R.id.dialog_close_btn)

        titleTv.text = item.userEmail
        // The body holds the status line, the meta line, the Android version when present, a blank
        // line and then the full log. The save and share buttons both get this exact string.
        val logContent = buildString {
            appendLine(getString(R.string.admin_logs_report_status, item.status))
            appendLine(
                getString(
                    R.string.admin_logs_report_meta,
                    item.appVersion.ifBlank { "—" },
                    item.deviceInfo.ifBlank { "—" },
                    ChatMessageUtils.formatAdminDate(item.createdAt)
                )
            )
            if (item.androidVersion.isNotBlank()) appendLine(item.androidVersion)
            appendLine()
            append(item.logText.ifBlank { getString(R.string.admin_logs_preview_empty) })
        }
        bodyTv.text = logContent

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // Makes the window background transparent so that only the custom layout's own background
        // is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        saveBtn.setOnClickListener { saveLogAsDocument(item.userEmail, logContent) }
        shareBtn.setOnClickListener { shareLogDocument(item.userEmail, logContent) }
        closeBtn.setOnClickListener { dialog.dismiss() }
        AdminButtonPalette.apply(dialogView)
        VibePressEffectUtils.install(dialogView)
        dialog.show()
        // Called after show(), once the dialog has been displayed.
        VibeDialogStyler.style(dialog)
    }

    private fun saveLogAsDocument(userEmail: String, logContent: String) {
        val safeName = userEmail.replace("@", "_").replace(Regex("[^A-Za-z0-9_.-]"), "_")
        val fileName = "vibechat_log_${safeName}.txt"
        pendingExportName = fileName
        pendingExportText = logContent
        // The picker receives only the suggested name; the launcher callback reads the text from
        // pendingExportText.
        saveLogLauncher.launch(fileName)
    }

    private fun shareLogDocument(userEmail: String, logContent: String) {
        try {
            // Uses the same name rules as saveLogAsDocument, so a saved file and a shared file for
            // one user get the same name.
            val safeName = userEmail.replace("@", "_").replace(Regex("[^A-Za-z0-9_.-]"), "_")
            val file = AppLogUtils.createTempLogFile(this, "vibechat_log_${safeName}.txt", logContent)
            // The authority must match the FileProvider entry declared as packageName +
            // ".fileprovider". getUriForFile throws for files outside the configured paths, and
            // the catch below handles that.
            val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_send_logs_subject))
                // Without this read grant, the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.admin_logs_share_file)))
        } catch (_: Exception) {
            Toast.makeText(this, R.string.settings_send_logs_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the crash file again instead of using the on-screen preview, so the full text is
     * copied and not the 1200-character cut.
     */
    private fun copyCrash() {
        val crashText = AppLogUtils.readLastCrash(this).trim()
        if (crashText.isBlank()) {
            Toast.makeText(this, R.string.admin_logs_crash_none, Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("VibeChat crash", crashText))
        Toast.makeText(this, R.string.admin_logs_copied, Toast.LENGTH_SHORT).show()
    }
}
