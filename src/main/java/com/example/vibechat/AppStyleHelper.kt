/*
 * Stores a light or dark choice in shared preferences and paints a screen with it. The root gets a
 * background colour, and every TextView below it, including buttons and inputs, is recoloured
 * recursively. Dark mode remembers each view's own colours in a weak map so that light mode can
 * put them back. RecyclerViews found along the way get an attach listener, so rows bound later
 * pick up whichever style is stored at that moment.
 */
package com.example.vibechat

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.vibechat.databinding.ActivityCallHistoryBinding
import com.example.vibechat.databinding.FragmentChatsBinding
import com.example.vibechat.databinding.FragmentProfileBinding
import java.util.WeakHashMap

/**
 * The app style chosen in SettingsActivity. It sets the background of a screen's root; in the dark
 * style the texts under it turn light (rows a list adds later too) and get their own colours back
 * in the light style.
 */
object AppStyleHelper {
    const val STYLE_LIGHT = "light"
    const val STYLE_DARK = "dark"

    private const val PREFS_NAME = "app_style_prefs"
    private const val KEY_STYLE = "app_style"

    private val LIGHT_BACKGROUND = Color.parseColor("#FFFFFF")
    private val DARK_BACKGROUND = Color.parseColor("#1E1F24")
    private val DARK_TEXT = Color.parseColor("#ECEFF1")

    /**
     * Weak keys let destroyed views drop out without explicit cleanup.
     */
    private val originalTextColors = WeakHashMap<TextView, ColorStateList>()
    /**
     * Used as a set, so each list gets one attach listener however often a style is applied.
     */
    private val watchedLists = WeakHashMap<RecyclerView, Boolean>()

    @JvmStatic
    fun getStyle(context: Context): String {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_STYLE, STYLE_LIGHT)
        // Any stored value other than "dark", including another string passed to setStyle, reads
        // as light.
        return if (stored == STYLE_DARK) STYLE_DARK else STYLE_LIGHT
    }

    @JvmStatic
    fun setStyle(context: Context, style: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STYLE, style)
            .apply()
    }

    @JvmStatic
    fun applyChatsStyle(context: Context, binding: FragmentChatsBinding) {
        applyTo(context, binding.root)
    }

    @JvmStatic
    fun applyProfileStyle(context: Context, binding: FragmentProfileBinding) {
        applyTo(context, binding.root)
    }

    @JvmStatic
    fun applyCallHistoryStyle(context: Context, binding: ActivityCallHistoryBinding) {
        applyTo(context, binding.root)
    }

    private fun applyTo(context: Context, root: View) {
        val dark = getStyle(context) == STYLE_DARK
        root.setBackgroundColor(if (dark) DARK_BACKGROUND else LIGHT_BACKGROUND)
        applyTextColors(root, dark)
    }

    private fun applyTextColors(view: View, dark: Boolean) {
        when (view) {
            is TextView -> {
                if (dark) {
                    // Only the first colour is saved, so applying dark twice does not record the
                    // dark text as the original.
                    if (!originalTextColors.containsKey(view)) originalTextColors[view] = view.textColors
                    view.setTextColor(DARK_TEXT)
                } else {
                    // A view that was never darkened has no entry and keeps its colour.
                    originalTextColors.remove(view)?.let { view.setTextColor(it) }
                }
            }
            is ViewGroup -> {
                if (view is RecyclerView) watchList(view)
                for (i in 0 until view.childCount) {
                    applyTextColors(view.getChildAt(i), dark)
                }
            }
        }
    }

    // Rows are attached after the style is applied, so each row takes the style when it appears.
    private fun watchList(list: RecyclerView) {
        if (watchedLists.containsKey(list)) return
        watchedLists[list] = true
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Reads the stored style at attach time, so after a switch back to light, recycled
                // rows are restored as well.
                applyTextColors(view, getStyle(view.context) == STYLE_DARK)
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
    }
}
