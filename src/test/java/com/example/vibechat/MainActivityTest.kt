/*
 * Checks MainActivity's bottom bar, its NetworkChangeReceiver and what it does while resumed.
 * Without a session it sends the user to LoginActivity and finishes. With a session, the chats and
 * profile tabs swap fragments in main_fragment_container, the calls tab starts CallHistoryActivity
 * instead, and one receiver stays registered until destroy. A ringing call stored on the server
 * for the signed-in user opens CallActivity as callee, and the user's last_seen changes while the
 * activity runs.
 */
package com.example.vibechat

import android.view.View
import backend.BackendServer
import com.example.vibechat.bottomnav.chats.ChatsFragment
import com.example.vibechat.bottomnav.profile.ProfileFragment
import com.example.vibechat.queue.NetworkChangeReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J3: the bottom bar, the network receiver, and what runs while resumed. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.restart()
    }

    /**
     * Counts only registered receivers that are NetworkChangeReceiver instances, so other
     * receivers in the app do not affect the check.
     */
    private fun receivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is NetworkChangeReceiver }

    @Test
    fun tabsSwitchFragmentsAndCallsOpensHistory() {
        // Built before signIn, so this activity sees no session.
        val noSession = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(noSession).nextStartedActivity.component?.className)
        assertTrue(noSession.isFinishing)

        signIn("anna@mail.example", "Анна Смирнова")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        fun shown() = a.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(shown() is ChatsFragment)
        // Exactly one receiver after setup shows the activity registers it once.
        assertEquals(1, receivers())
        a.findViewById<View>(R.id.main_nav_profile_tv).performClick()
        waitFor { shown() is ProfileFragment }
        a.findViewById<View>(R.id.main_nav_calls_tv).performClick()
        assertEquals(CallHistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // The calls tab opens an activity and leaves the shown fragment unchanged.
        assertTrue(shown() is ProfileFragment)
        a.findViewById<View>(R.id.main_nav_chats_tv).performClick()
        waitFor { shown() is ChatsFragment }
        controller.pause().stop().destroy()
        // After destroy the count is back to zero, so the receiver is unregistered during
        // teardown.
        assertEquals(0, receivers())
    }

    @Test
    fun resumedItReportsActivityAndOpensARingingCallAsCallee() {
        // last_seen is captured before the activity starts so the final wait can see it change.
        val seen = server.read { users.first { it.optString("email") == "anna@mail.example" }.optString("last_seen") }
        // The ringing call with anna as callee is stored before the activity starts, so the
        // activity must find it on its own.
        server.read {
            calls.add(
                JSONObject().put("id", "call-r").put("chat_id", "chat-1").put("caller_email", "ivan@mail.example")
                    .put("callee_email", "anna@mail.example").put("caller_name", "Иван Петров")
                    .put("state", "ringing").put("started_at", "2026-12-15T10:00:00.000Z")
            )
        }
        signIn("anna@mail.example", "Анна Смирнова")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity can still
        // take it after the wait.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val call = shadowOf(a).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        assertEquals("call-r", call.getStringExtra("sessionId"))
        assertEquals("ivan@mail.example", call.getStringExtra("otherEmail"))
        assertEquals("chat-1", call.getStringExtra("chatId"))
        // The default passed is true, so false here shows the extra was set to false.
        assertFalse(call.getBooleanExtra("isCaller", true))
        waitFor { server.read { users.first { it.optString("email") == "anna@mail.example" }.optString("last_seen") } != seen }
    }
}
