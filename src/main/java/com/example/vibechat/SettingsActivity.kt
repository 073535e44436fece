/*
 * Lets the user pick a light or dark style and share the app logs. Choosing a style stores it
 * through AppStyleHelper and then redraws both options from the stored value. The highlighted
 * option therefore always shows what was saved, not only what was tapped.
 */
package com.example.vibechat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.vibechat.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ChatInsetsUiUtils.applyTopSystemInset(binding.root)

        binding.settingsBackBtn.setOnClickListener { finish() }
        binding.settingsStyleLightTv.setOnClickListener { selectStyle(AppStyleHelper.STYLE_LIGHT) }
        binding.settingsStyleDarkTv.setOnClickListener { selectStyle(AppStyleHelper.STYLE_DARK) }
        binding.settingsSendLogsBtn.setOnClickListener { AppLogUtils.shareLogs(this) }

        // The first render reads the stored style, so the screen opens with the current choice
        // marked.
        renderStyleSelection()
        VibePressEffectUtils.install(binding.root)
    }

    // The screens apply the stored style when they are shown again.
    private fun selectStyle(style: String) {
        AppStyleHelper.setStyle(this, style)
        renderStyleSelection()
    }

    private fun renderStyleSelection() {
        // Any stored value other than STYLE_DARK, including an unset one, is shown as light.
        val dark = AppStyleHelper.getStyle(this) == AppStyleHelper.STYLE_DARK
        binding.settingsStyleLightTv.setBackgroundResource(
            if (dark) R.drawable.shell_option_idle_bg else R.drawable.shell_option_selected_bg
        )
        binding.settingsStyleDarkTv.setBackgroundResource(
            if (dark) R.drawable.shell_option_selected_bg else R.drawable.shell_option_idle_bg
        )
    }
}
