/*
 * Acts as the signed-in home screen. The chats and profile tabs replace each other in one fragment
 * container and recolour the tab bar, while the calls tab starts a separate activity. A
 * NetworkChangeReceiver is registered in onCreate and unregistered in onDestroy. While the screen
 * is resumed, a main-thread Handler runs checkIncomingCall repeatedly. A ringing call addressed to
 * this user starts CallActivity as the callee, and a set of opened session ids keeps any call from
 * opening twice.
 */
package com.example.vibechat

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.vibechat.bottomnav.chats.ChatsFragment
import com.example.vibechat.bottomnav.profile.ProfileFragment
import com.example.vibechat.databinding.ActivityMainBinding
import com.example.vibechat.queue.NetworkChangeReceiver

/**
 * Hosts the chats and profile tabs; the calls tab opens CallHistoryActivity. While resumed it
 * checks for updates, reports activity and polls for an incoming call.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * The re-post delay of 3000 ms gives at most one check every three seconds while resumed.
         */
        private const val INCOMING_CALL_POLL_MS = 3000L
    }

    private lateinit var binding: ActivityMainBinding
    private var networkReceiver: NetworkChangeReceiver? = null

    private val callPollHandler = Handler(Looper.getMainLooper())
    private val callPollRunnable = object : Runnable {
        override fun run() {
            checkIncomingCall()
            // Re-posting itself is what makes the loop. Removing the runnable from the handler is
            // the only way it stops.
            callPollHandler.postDelayed(this, INCOMING_CALL_POLL_MS)
        }
    }

    /** Call sessions already opened here, so each ringing call opens the call screen once. */
    private val openedCallSessionIds = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Guards launches without a session, such as a restored task after sign-out, before any
        // view is built.
        if (!ServerSessionStore.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.mainNavChatsTv.setOnClickListener { showFragment(ChatsFragment(), binding.mainNavChatsTv) }
        binding.mainNavCallsTv.setOnClickListener {
            startActivity(Intent(this, CallHistoryActivity::class.java))
        }
        binding.mainNavProfileTv.setOnClickListener { showFragment(ProfileFragment(), binding.mainNavProfileTv) }

        // On a fresh start the chats tab is shown. After recreation the fragment manager has
        // already restored the previous fragment, so only the tab colour needs setting.
        if (savedInstanceState == null) {
            showFragment(ChatsFragment(), binding.mainNavChatsTv)
        } else {
            // The fragment manager brought back the tab shown before.
            val current = supportFragmentManager.findFragmentById(R.id.main_fragment_container)
            // Any fragment other than ProfileFragment, including none, highlights the chats tab.
            highlightTab(if (current is ProfileFragment) binding.mainNavProfileTv else binding.mainNavChatsTv)
        }

        registerNetworkReceiver()
        VibePressEffectUtils.install(binding.root)
    }

    override fun onResume() {
        super.onResume()
        // Skips the update check, the activity report and polling once the activity is finishing.
        if (isFinishing) return
        AppUpdateManager.maybeCheck(this)
        UserActivityTracker.updateActivity(this)
        // Removing before posting keeps repeated resumes from running two loops at once.
        callPollHandler.removeCallbacks(callPollRunnable)
        // post() runs the first check immediately instead of after the delay.
        callPollHandler.post(callPollRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is not in the foreground and restarts in onResume.
        callPollHandler.removeCallbacks(callPollRunnable)
    }

    override fun onDestroy() {
        callPollHandler.removeCallbacks(callPollRunnable)
        // networkReceiver is null when onCreate returned early for a missing session, so this
        // block is skipped then. Any exception from unregisterReceiver is ignored.
        networkReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        networkReceiver = null
        super.onDestroy()
    }

    private fun showFragment(fragment: Fragment, tab: TextView) {
        // replace() drops the previous tab's fragment, so tapping a tab, even the current one,
        // always builds a fresh fragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_container, fragment)
            .commit()
        highlightTab(tab)
    }

    private fun highlightTab(tab: TextView) {
        val selected = ContextCompat.getColor(this, R.color.vibe_primary)
        val idle = ContextCompat.getColor(this, R.color.vibe_text_secondary)
        // The calls tab is included, so it is always reset to the idle colour. Tabs are matched by
        // identity, not by equality.
        listOf(binding.mainNavChatsTv, binding.mainNavCallsTv, binding.mainNavProfileTv).forEach {
            it.setTextColor(if (it === tab) selected else idle)
        }
    }

    private fun registerNetworkReceiver() {
        val receiver = NetworkChangeReceiver()
        @Suppress("DEPRECATION")
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        // Android 13 and later accept an explicit export flag, and the receiver is registered as
        // not exported. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        networkReceiver = receiver
    }

    private fun checkIncomingCall() {
        val myEmail = ServerSessionStore.getEmail(this).trim()
        // With no signed-in email, no request is sent.
        if (myEmail.isBlank()) return
        ServerCallApi.getIncomingCall(
            userEmail = myEmail,
            onSuccess = { session ->
                if (session != null) {
                    // A null session means no call is waiting. Only a real session hops to the
                    // main thread, where the remaining checks run.
                    runOnUiThread { openIncomingCall(session, myEmail) }
                }
            },
            onError = { message ->
                Log.w(TAG, "Incoming call check failed: $message")
            }
        )
    }

    private fun openIncomingCall(session: ServerCallApi.CallSessionItem, myEmail: String) {
        // The answer can arrive after the screen has closed. Starting an activity from it then is
        // skipped.
        if (isFinishing || isDestroyed) return
        if (session.state != "ringing") return
        // The comparison ignores case, so an address stored with different capitals still matches.
        if (!session.calleeEmail.equals(myEmail, ignoreCase = true)) return
        // add() returns false for an id already seen. The set lives only in this activity
        // instance, so a recreated screen starts with an empty set.
        if (!openedCallSessionIds.add(session.id)) return
        startActivity(
            Intent(this, CallActivity::class.java).apply {
                putExtra("chatId", session.chatId)
                putExtra("sessionId", session.id)
                putExtra("callerName", session.callerName)
                putExtra("callerImage", session.callerImage)
                putExtra("otherEmail", session.callerEmail)
                // Opens the call screen in the callee role, with the caller's details passed as
                // the other party.
                putExtra("isCaller", false)
            }
        )
    }
}
