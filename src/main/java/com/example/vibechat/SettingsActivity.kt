package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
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
        binding.settingsSendLogsBtn.setOnClickListener { shareLogs() }

        renderStyleSelection()
        VibePressEffectUtils.install(binding.root)
    }

    // The screens apply the stored style when they are shown again.
    private fun selectStyle(style: String) {
        AppStyleHelper.setStyle(this, style)
        renderStyleSelection()
    }

    private fun renderStyleSelection() {
        val dark = AppStyleHelper.getStyle(this) == AppStyleHelper.STYLE_DARK
        binding.settingsStyleLightTv.setBackgroundResource(
            if (dark) R.drawable.shell_option_idle_bg else R.drawable.shell_option_selected_bg
        )
        binding.settingsStyleDarkTv.setBackgroundResource(
            if (dark) R.drawable.shell_option_selected_bg else R.drawable.shell_option_idle_bg
        )
    }

    private fun shareLogs() {
        try {
            val file = AppLogUtils.createLogFile(this)
            val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_send_logs_subject))
                putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_send_logs_body))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.settings_send_logs_title)))
        } catch (_: Exception) {
            Toast.makeText(this, R.string.settings_send_logs_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
