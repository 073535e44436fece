/*
 * Resizes and reskins a dialog's window, and leaves a dialog with no window untouched. The width
 * is truncated toward zero: a screen 1080 pixels wide gives a window 972 pixels wide.
 */
package com.example.vibechat

import android.app.Dialog
import android.view.ViewGroup

object VibeDialogStyler {

    /**
     * Gives [dialog] about 90% of the screen width and a rounded background. Call after show().
     */
    @JvmStatic
    fun style(dialog: Dialog) {
        val window = dialog.window ?: return
        val width = (dialog.context.resources.displayMetrics.widthPixels * 0.9f).toInt()
        window.setBackgroundDrawableResource(R.drawable.shell_dialog_bg)
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
