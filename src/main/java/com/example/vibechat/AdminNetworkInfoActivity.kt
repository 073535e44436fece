/*
 * Lets an admin type an email and see that account's network log entries. Each entry shows its IP,
 * VPN flag, provider, connection type, interfaces and DNS servers, all rendered into one text
 * view. The admin check in onCreate runs before any button listener is attached. showNetworkInfo
 * sends the request through ServerChatsApi. Its success and error callbacks switch to the UI
 * thread before touching views, and formatDate converts each entry's timestamp for display.
 */
package com.example.vibechat

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityAdminNetworkInfoBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONArray

class AdminNetworkInfoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminNetworkInfoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminNetworkInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The admin check runs inside lifecycleScope, and the listeners are attached only after it
        // passes. A non-admin therefore never gets working buttons, and the screen closes.
        lifecycleScope.launch {
            if (!AdminAccess.isAdmin(this@AdminNetworkInfoActivity)) {
                finish()
                return@launch
            }

            binding.backBtn.setOnClickListener { finish() }

            binding.searchBtn.setOnClickListener {
                // The input is trimmed, so whitespace alone counts as blank and shows a toast
                // instead of sending a request.
                val email = binding.emailInput.text.toString().trim()

                if (email.isBlank()) {
                    Toast.makeText(this@AdminNetworkInfoActivity, "Введите email", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                showNetworkInfo(email)
            }
        }
    }

    private fun showNetworkInfo(email: String) {
        // The results container is hidden while loading. On error it stays hidden, and only the
        // spinner is cleared.
        binding.progressBar.visibility = View.VISIBLE
        binding.networkInfoContainer.visibility = View.GONE

        // Two emails are sent: the signed-in admin's own email from ServerSessionStore, and the
        // target email typed by the user.
        ServerChatsApi.adminGetNetworkInfo(
            email = ServerSessionStore.getEmail(this),
            targetEmail = email,
            onSuccess = { logs ->
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    binding.networkInfoContainer.visibility = View.VISIBLE

                    // The container is already visible here, so an empty result shows a "no data"
                    // message rather than a blank screen.
                    if (logs.isEmpty()) {
                        binding.networkInfoText.text = "Нет данных для $email"
                        return@runOnUiThread
                    }

                    val sb = StringBuilder()
                    sb.appendLine("📧 Email: $email\n")

                    logs.forEachIndexed { index, log ->
                        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
                        sb.appendLine("📅 ${formatDate(log.createdAt)}\n")
                        
                        // A null IP or connection type prints as N/A. A null or blank VPN provider
                        // omits its line entirely.
                        sb.appendLine("🌐 IP: ${log.ipAddress ?: "N/A"}")
                        sb.appendLine("🔒 VPN: ${if (log.vpnDetected) "✅ Обнаружен" else "❌ Не обнаружен"}")
                        
                        if (!log.vpnProvider.isNullOrBlank()) {
                            sb.appendLine("🛡️ Провайдер: ${log.vpnProvider}")
                        }
                        
                        sb.appendLine("📡 Тип: ${log.connectionType ?: "N/A"}")

                        // Parse interfaces
                        if (!log.interfaces.isNullOrBlank()) {
                            // Any parse failure drops the whole interfaces line. Nothing is
                            // appended until the loop finishes, so a failure partway through never
                            // shows a partial list.
                            try {
                                val interfacesArray = JSONArray(log.interfaces)
                                val interfaces = mutableListOf<String>()
                                for (i in 0 until interfacesArray.length()) {
                                    interfaces.add(interfacesArray.getString(i))
                                }
                                if (interfaces.isNotEmpty()) {
                                    sb.appendLine("🔌 Интерфейсы: ${interfaces.joinToString(", ")}")
                                }
                            } catch (_: Exception) {}
                        }

                        // Parse DNS
                        if (!log.dnsServers.isNullOrBlank()) {
                            // Same handling as interfaces: a malformed DNS JSON array silently
                            // omits the DNS line for this entry.
                            try {
                                val dnsArray = JSONArray(log.dnsServers)
                                val dns = mutableListOf<String>()
                                for (i in 0 until dnsArray.length()) {
                                    dns.add(dnsArray.getString(i))
                                }
                                if (dns.isNotEmpty()) {
                                    sb.appendLine("🌍 DNS: ${dns.joinToString(", ")}")
                                }
                            } catch (_: Exception) {}
                        }

                        // Adds a blank line between entries but not after the last one. With 3
                        // logs, indices 0 and 1 get a trailing blank line and index 2 does not.
                        if (index < logs.size - 1) {
                            sb.appendLine()
                        }
                    }

                    binding.networkInfoText.text = sb.toString()
                }
            },
            onError = { error ->
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Expects a UTC timestamp with milliseconds and a literal trailing Z. It outputs
     * day.month.year hours:minutes in the device's default time zone, because outFmt is given no
     * zone. Null or blank input gives "Unknown". A string in any other shape, such as one without
     * milliseconds, makes parse throw, and the raw string is returned unchanged.
     */
    private fun formatDate(dateStr: String?): String {
        if (dateStr.isNullOrBlank()) return "Unknown"
        return try {
            val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            inFmt.timeZone = TimeZone.getTimeZone("UTC")
            val date = inFmt.parse(dateStr)
            val outFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            outFmt.format(date ?: Date())
        } catch (_: Exception) {
            dateStr
        }
    }
}
