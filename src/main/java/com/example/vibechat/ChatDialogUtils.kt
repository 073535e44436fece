/*
 * Shows a confirm-or-cancel alert for a destructive action and tints its confirm button red.
 */
package com.example.vibechat

import android.content.Context
import androidx.appcompat.app.AlertDialog

object ChatDialogUtils {

    /** A confirmation dialog whose positive button runs onConfirm; cancel only closes it. */
    @JvmStatic
    fun showDangerConfirmDialog(
        context: Context,
        title: String,
        message: String,
        positiveText: String,
        onConfirm: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // The dialog's buttons exist only after show() has built its views, so the tint has to
        // come after show(). The ?. skips tinting if no button is returned.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(0xFFE74C3C.toInt())
    }
}
