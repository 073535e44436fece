/*
 * Adds a press-down scale effect by walking a view tree depth-first and setting a touch listener
 * on each view that is clickable or long-clickable at the time of the call. Views added to the
 * tree later, or made clickable later, get no effect.
 */
package com.example.vibechat

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

object VibePressEffectUtils {
    /**
     * The scale is 4% smaller on both axes, around the view's pivot, which is its centre unless
     * changed.
     */
    private const val PRESSED_SCALE = 0.96f

    /**
     * Shrinks every clickable view under [root] (root included) slightly while it is pressed.
     * The touch listener returns false, so clicks work as before. It replaces a touch listener set
     * earlier on the same view.
     */
    @JvmStatic
    fun install(root: View) {
        // EditText views are skipped even when clickable, so their touch listeners stay as they
        // were.
        if ((root.isClickable || root.isLongClickable) && root !is EditText) {
            attach(root)
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                install(root.getChildAt(i))
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attach(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.scaleX = PRESSED_SCALE
                    v.scaleY = PRESSED_SCALE
                }
                // Resetting on CANCEL as well as UP means a gesture taken over by a parent, or
                // dragged away, does not leave the view shrunk.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.scaleX = 1f
                    v.scaleY = 1f
                }
            }
            false
        }
    }
}
