/*
 * Checks a remote JSON update manifest on a background thread and, when it reports a newer or
 * required build than the version code written into this code, shows an update dialog on the UI
 * thread. maybeCheck throttles itself with a start timestamp and a busy flag, parses the response
 * into AppUpdateInfo, and hands it to showUpdateDialog. The volatile fields are shared between the
 * calling thread and the worker thread. shownForVersionCode keeps the same latest version from
 * being offered twice while this object lives. In a forced update the dialog can't be dismissed,
 * and both buttons close the app's activities.
 */
package com.example.vibechat

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Request
import org.json.JSONObject

object AppUpdateManager {
    private const val TAG = "AppUpdateManager"
    private const val CHECK_INTERVAL_MS = 60_000L

    @Volatile
    private var lastCheckAtMs: Long = 0L

    @Volatile
    private var isChecking: Boolean = false

    @Volatile
    private var shownForVersionCode: Int = -1

    @JvmStatic
    fun maybeCheck(activity: AppCompatActivity) {
        val now = System.currentTimeMillis()
        // Skips when a check is still running or the last one started less than 60 seconds ago: a
        // call 30 000 ms after a check at 0 returns here, while one at 60 000 ms goes ahead.
        if (isChecking || (now - lastCheckAtMs) < CHECK_INTERVAL_MS) return
        // The time is recorded before the request, so a failed check still waits the full interval
        // before the next try.
        lastCheckAtMs = now
        isChecking = true

        Thread {
            try {
                val request = Request.Builder()
                    .url("https://updates-host.example/api/app/update-manifest?platform=android")
                    .get()
                    .build()
                // execute blocks until the response arrives, which is why this runs on a plain
                // Thread; use closes the response on every path.
                ChatHttpClients.newClient().newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful || body.isBlank()) {
                        Log.w(TAG, "Update check failed: ${response.code}")
                        // return@Thread only leaves the lambda, so the finally block still clears
                        // isChecking.
                        return@Thread
                    }
                    val json = JSONObject(body)
                    // The manifest must carry ok set to true; a missing ok field means no dialog.
                    if (!json.optBoolean("ok", false)) return@Thread
                    // Fields are read from a nested item object when present, otherwise from the
                    // top level.
                    val obj = json.optJSONObject("item") ?: json
                    // Defaults describe the installed build (5.9.1, code 591)
                    val info = AppUpdateInfo(
                        latestVersionCode = obj.optInt("latestVersionCode", 591),
                        latestVersionName = obj.optString("latestVersionName", "5.9.1").trim(),
                        minimumVersionCode = obj.optInt("minimumVersionCode", 591),
                        title = obj.optString("title", activity.getString(R.string.app_update_title)).trim()
                            .ifBlank { activity.getString(R.string.app_update_title) },
                        description = obj.optString("description", "").trim(),
                        downloadUrl = obj.optString("downloadUrl", "https://updates-host.example").trim()
                            .ifBlank { "https://updates-host.example" },
                        force = obj.optBoolean("force", false)
                    )
                    // A minimumVersionCode of 600 forces the update, while 591 does not; the force
                    // flag forces it regardless.
                    val mustUpdate = info.minimumVersionCode > 591 || info.force
                    val hasNewerVersion = info.latestVersionCode > 591
                    // Once latest version 600 has been shown, later checks that still report 600
                    // show nothing until the reported version changes.
                    if ((mustUpdate || hasNewerVersion) && shownForVersionCode != info.latestVersionCode) {
                        activity.runOnUiThread {
                            // The activity may have closed while the request ran on the worker
                            // thread. The version counts as shown only once the dialog is shown.
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                shownForVersionCode = info.latestVersionCode
                                showUpdateDialog(activity, info, mustUpdate)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Update check error", t)
            } finally {
                isChecking = false
            }
        }.start()
    }

    /**
     * Builds a title-less dialog with a transparent window background, so the inflated layout
     * supplies the whole visible frame.
     */
    private fun showUpdateDialog(activity: AppCompatActivity, info: AppUpdateInfo, mustUpdate: Boolean) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // In forced mode, back presses and touches outside the dialog are ignored.
        dialog.setCancelable(!mustUpdate)
        dialog.setCanceledOnTouchOutside(!mustUpdate)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            windowAnimations = R.style.DialogAnim
        }

        val titleView = dialogView.findViewById<TextView>(R.id.app_update_title)
        val messageView = dialogView.findViewById<TextView>(R.id.app_update_message)
        val laterButton = dialogView.findViewById<TextView>(R.id.app_update_later)
        val confirmButton = dialogView.findViewById<TextView>(R.id.app_update_confirm)

        titleView.text = info.title
        // The message is the version line filled with the installed name and the latest name,
        // followed by the description after a blank line if one was sent.
        messageView.text = buildString {
            append(
                activity.getString(
                    R.string.app_update_version_line,
                    "5.9.1",
                    info.latestVersionName
                )
            )
            if (info.description.isNotBlank()) {
                append("\n\n")
                append(info.description)
            }
        }

        laterButton.text = activity.getString(if (mustUpdate) R.string.app_update_close else R.string.app_update_later)
        // The close button is dimmed in forced mode.
        laterButton.alpha = if (mustUpdate) 0.72f else 1f
        laterButton.setOnClickListener {
            if (mustUpdate) {
                // finishAffinity closes this activity and those below it in the task, so the
                // forced dialog can't be bypassed.
                activity.finishAffinity()
            } else {
                dialog.dismiss()
            }
        }
        confirmButton.setOnClickListener {
            try {
                // The download URL opens in whatever app handles ACTION_VIEW. If no app can open
                // it, the error is logged and the dialog still closes or the app exits.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
            } catch (t: Throwable) {
                Log.w(TAG, "Unable to open update url", t)
            }
            if (mustUpdate) {
                activity.finishAffinity()
            } else {
                dialog.dismiss()
            }
        }

        dialog.show()
    }
}
