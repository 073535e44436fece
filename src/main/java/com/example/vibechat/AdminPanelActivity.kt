/*
 * Serves as the admin hub. After confirming admin access, it shows the signed-in email and wires
 * ten buttons, each opening a separate admin screen. Access is checked in onCreate, before any
 * listener exists, and again on every onResume. On a cold start both checks run, each in its own
 * lifecycleScope coroutine. Any check that fails finishes the activity.
 */
package com.example.vibechat

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.databinding.ActivityAdminPanelBinding
import kotlinx.coroutines.launch

class AdminPanelActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminPanelBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Listeners and the email label are set only after the check succeeds, so a non-admin
        // never gets a usable panel.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminPanelActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }
            // Shows the email held in ServerSessionStore, the same value the admin screens send as
            // the requester.
            binding.adminEmailTv.text = ServerSessionStore.getEmail(this@AdminPanelActivity)

            // Each sub-screen is started on top of this one, so pressing back from it returns here
            // and triggers the onResume re-check.
            binding.adminRequestsBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminRequestsActivity::class.java))
            }

            binding.adminSupportBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminSupportInboxActivity::class.java))
            }

            binding.adminPasswordRecoveryBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminPasswordRecoveryRequestsActivity::class.java))
            }

            binding.adminLogsBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminLogsActivity::class.java))
            }

            binding.adminUsersBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminUsersActivity::class.java))
            }

            binding.adminModerationBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminModerationActivity::class.java))
            }

            binding.adminHistoryBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminActionHistoryActivity::class.java))
            }

            binding.adminServerStatusBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminServerStatusActivity::class.java))
            }

            binding.adminDevicesBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminDevicesActivity::class.java))
            }

            binding.adminNetworkInfoBtn.setOnClickListener {
                startActivity(Intent(this@AdminPanelActivity, AdminNetworkInfoActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This repeats the access check each time the panel comes back into view. If admin rights
        // were lost while a sub-screen was open, the panel closes instead of reappearing.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminPanelActivity)) {
                finish()
                return@launch
            }
            // The entry card becomes visible only after this check passes.
            binding.adminEntryCard.visibility = android.view.View.VISIBLE
        }
    }
}
