/*
 * Handles signing in and showing a ban. A sign-in sends the email, the password and the device
 * fingerprint to ServerChatsApi.login. On success the session is stored and MainActivity opens; on
 * a block the details are saved in BlockedAccessStore and the notice is shown; any other failure
 * shows the server's message. Each server callback is wrapped in runOnUiThread before it touches
 * views. The email of the last block is remembered so the contact-admin button can open
 * AdminChatActivity for that address.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityLoginBinding

/**
 * The launcher. A stored session goes straight to MainActivity; otherwise the sign-in form.
 * Opened with extra_show_contact_admin (after a ban) it shows the blocked notice and the
 * contact-admin button instead.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SHOW_CONTACT_ADMIN = "extra_show_contact_admin"
        const val EXTRA_BLOCKED_EMAIL = "extra_blocked_email"
        const val EXTRA_BLOCKED_REASON = "extra_blocked_reason"
        /**
         * Compared with the section the server reports. Any other value, including the "account"
         * default, gets the account wording.
         */
        private const val SECTION_DEVICE = "device"
    }

    /**
     * This stays unset when onCreate jumps straight to MainActivity, so only code reached after
     * inflation may use it.
     */
    private lateinit var binding: ActivityLoginBinding

    /** The email the contact-admin button writes for; set once a block is shown. */
    private var blockedEmail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val showContactAdmin = intent.getBooleanExtra(EXTRA_SHOW_CONTACT_ADMIN, false)
        // The blocked notice wins over a stored session: the ban arrives while signed in.
        if (!showContactAdmin && ServerSessionStore.isLoggedIn(this)) {
            openMain()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.loginBtn.setOnClickListener { attemptLogin() }
        binding.loginContactAdminBtn.setOnClickListener { openAdminContact() }

        if (showContactAdmin) {
            // An extra wins when present and not blank. Otherwise the value BlockedAccessStore
            // holds from the last block is used, so a launch carrying only the flag still shows
            // the full notice.
            val email = intent.getStringExtra(EXTRA_BLOCKED_EMAIL)?.takeIf { it.isNotBlank() }
                ?: BlockedAccessStore.getEmail(this)
            val reason = intent.getStringExtra(EXTRA_BLOCKED_REASON)?.takeIf { it.isNotBlank() }
                ?: BlockedAccessStore.getReason(this)
            // A blank stored section falls back to "account", so only an explicit "device" gets
            // the device wording.
            val section = BlockedAccessStore.getSection(this).ifBlank { "account" }
            // A banned account is signed out.
            ServerSessionStore.clear(this)
            binding.loginEmailEt.setText(email)
            showBlocked(email, section, reason)
        }

        VibePressEffectUtils.install(binding.root)
    }

    private fun attemptLogin() {
        // The email is trimmed but the password is not, so spaces inside or around a password are
        // sent as typed.
        val email = binding.loginEmailEt.text?.toString()?.trim().orEmpty()
        val password = binding.loginPasswordEt.text?.toString().orEmpty()
        if (email.isBlank() || password.isBlank()) {
            showStatus(getString(R.string.login_fill_fields))
            return
        }

        // The button stays disabled until the blocked or error callback re-enables it, so a second
        // tap cannot send another request while one is pending. Success leaves it disabled because
        // the screen finishes.
        binding.loginBtn.isEnabled = false
        showStatus(getString(R.string.login_in_progress))
        ServerChatsApi.login(
            email = email,
            password = password,
            device = DeviceFingerprintPayload.create(this),
            onSuccess = { result ->
                runOnUiThread {
                    // The server's email is preferred. If it is blank, the trimmed typed email is
                    // saved instead.
                    ServerSessionStore.save(this, result.email.ifBlank { email }, result.username)
                    UserActivityTracker.forceUpdateActivity(this)
                    openMain()
                }
            },
            onBlocked = { section, reason ->
                runOnUiThread {
                    binding.loginBtn.isEnabled = true
                    // Saved so a later launch with only extra_show_contact_admin can rebuild the
                    // same notice.
                    BlockedAccessStore.save(this, email, reason, section)
                    showBlocked(email, section, reason)
                }
            },
            onError = { message ->
                runOnUiThread {
                    binding.loginBtn.isEnabled = true
                    showStatus(getString(R.string.login_failed, message))
                }
            }
        )
    }

    private fun showBlocked(email: String, section: String, reason: String?) {
        blockedEmail = email
        // There are four wordings, chosen by section and then by reason. For example, section
        // "device" with a null reason gives login_blocked_device, and section "account" with
        // reason "spam" gives login_blocked_account_with_reason filled with "spam".
        val notice = if (section == SECTION_DEVICE) {
            if (reason.isNullOrBlank()) getString(R.string.login_blocked_device)
            else getString(R.string.login_blocked_device_with_reason, reason)
        } else {
            if (reason.isNullOrBlank()) getString(R.string.login_blocked_account)
            else getString(R.string.login_blocked_account_with_reason, reason)
        }
        // The email line is appended only when an email is known.
        showStatus(
            if (email.isBlank()) notice
            else notice + "\n" + getString(R.string.login_blocked_email, email)
        )
        binding.loginContactAdminBtn.visibility = View.VISIBLE
    }

    private fun showStatus(text: String) {
        binding.loginStatusTv.text = text
        binding.loginStatusTv.visibility = View.VISIBLE
    }

    private fun openAdminContact() {
        // When no block has been shown yet, blockedEmail is blank and the trimmed email in the
        // input field is used instead.
        val email = blockedEmail.ifBlank { binding.loginEmailEt.text?.toString()?.trim().orEmpty() }
        startActivity(
            Intent(this, AdminChatActivity::class.java)
                .putExtra(AdminChatActivity.EXTRA_EMAIL, email)
                .putExtra(AdminChatActivity.EXTRA_TOPIC, "ban_appeal")
        )
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes this screen, so Back from MainActivity does not return to the login
        // form.
        finish()
    }
}
