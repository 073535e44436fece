/*
 * Walks a view tree and restyles text views by the entry name of their resource id, so a layout
 * opts into the admin button look just by how it names its ids.
 */
package com.example.vibechat

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

object AdminButtonPalette {

    /**
     * Matched as case-sensitive substrings and checked before the "_btn" suffix, so an id such as
     * "delete_user_btn" gets the danger look.
     */
    private val dangerWords = listOf("delete", "block", "reject", "clear", "archive")

    /**
     * Colours the text buttons under root by their id name: destructive actions red, other
     * "_btn" ids in the accent colour. Input fields and views without an id keep their look.
     */
    @JvmStatic
    fun apply(root: View) {
        if (root is TextView && root !is EditText && root.id != View.NO_ID) {
            style(root)
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                apply(root.getChildAt(i))
            }
        }
    }

    private fun style(view: TextView) {
        // Ids made at runtime have no entry name, so the lookup throws and the view is left as it
        // is.
        val name = try {
            view.resources.getResourceEntryName(view.id)
        } catch (_: Exception) {
            return
        }
        when {
            dangerWords.any { name.contains(it) } -> {
                view.setBackgroundResource(R.drawable.admin_button_danger_bg)
                view.setTextColor(Color.WHITE)
            }
            name.endsWith("_btn") -> {
                view.setBackgroundResource(R.drawable.admin_button_neutral_bg)
                view.setTextColor(Color.WHITE)
            }
        }
    }
}
