/*
 * Keeps a view clear of the status bar by recomputing its top padding each time window insets are
 * dispatched to it.
 */
package com.example.vibechat

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object ChatInsetsUiUtils {

    /**
     * Pads the top of [view] by the status bar height, on top of the padding it already has.
     */
    @JvmStatic
    fun applyTopSystemInset(view: View) {
        // The original padding is captured once, so repeated inset passes add to it instead of
        // piling up.
        val initialTop = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, initialTop + top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Requesting a dispatch makes the padding apply even if insets were already delivered
        // before the listener was set.
        ViewCompat.requestApplyInsets(view)
    }
}
