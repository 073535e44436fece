/*
 * Robolectric tests for call history, redialing, CallActivity's ringing, connecting and ending,
 * CallServerSync's polling and CallHistoryAdapter's labels. Calls are added directly to the
 * backend's calls list, and the other party's accept or hang-up goes through ServerCallApi with
 * ivan's email. RtcEngine.lastCreated shows whether the app joined an audio channel and whether
 * that engine was destroyed. Polls and ringback run as Handler delays on the main looper, so the
 * tests push looper time forward in 500 ms steps through waitTicks and settle, while network
 * answers arrive on other threads.
 */
package com.example.vibechat

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.example.vibechat.call.CallRingtonePlayer
import com.example.vibechat.call.CallServerSync
import io.agora.rtc2.RtcEngine
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** J16-J18: call history, redial, the call screen; then CallServerSync's and CallHistoryAdapter's rules. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private lateinit var server: BackendServer
    private val anna = "anna@mail.example"
    private val ivan = "ivan@mail.example"
    /**
     * Formats instants as UTC with milliseconds and a literal Z, matching the started_at strings
     * the backend stores.
     */
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    @Before
    fun setUp() {
        server = TestBackend.restart()
        signIn(anna, "Анна Смирнова")
    }

    /** Waits while Handler delays (polls every 1.5-3 s, ringback) run. */
    private fun waitTicks(cond: () -> Boolean) = waitFor(15000) {
        // Each failed check advances the main looper by 500 ms, so delayed polls fire while
        // waitFor keeps retrying for up to 15 s.
        cond() || run { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); false }
    }
    /**
     * Takes the first call with that id; first() throws if none exists.
     */
    private fun call(id: String) = server.read { calls.first { it.optString("id") == id } }
    /**
     * Defaults to a ringing call started now in chat-1; the caller name is fixed whoever the
     * caller is.
     */
    private fun addCall(id: String, caller: String, callee: String, startedAt: String = iso.format(Instant.now()), state: String = "ringing") =
        server.read { calls.add(JSONObject().put("id", id).put("chat_id", "chat-1").put("caller_email", caller)
            .put("callee_email", callee).put("caller_name", "Иван Петров").put("state", state).put("started_at", startedAt)) }
    /** Lets [seconds] of Handler time pass, giving each poll's answer time to arrive. */
    private fun settle(seconds: Int) = repeat(seconds * 2) {
        // Two 500 ms steps per second of Handler time, so settle(10) runs 20 steps; the 40 ms real
        // sleep after each lets a poll's answer arrive before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(40)
    }
    private fun history(): CallHistoryActivity = Robolectric.buildActivity(CallHistoryActivity::class.java).setup().get()
    /**
     * Measuring and laying out at a fixed 1080x6000 makes the RecyclerView bind its rows without a
     * window; only rows that fit become children.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return (0 until childCount).map { getChildAt(it) }
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares the row icon by the drawable resource it was created from.
     */
    private fun View.icon() = shadowOf(findViewById<android.widget.ImageView>(R.id.call_type_icon).drawable).createdFromResId
    private fun screen(id: String, caller: Boolean) = Robolectric.buildActivity(CallActivity::class.java,
        Intent(app, CallActivity::class.java).putExtra("sessionId", id).putExtra("isCaller", caller)
            .putExtra("otherEmail", ivan).putExtra("callerName", "Иван Петров")).setup()
    /**
     * Reads the private player field by reflection to check the ringing state directly.
     */
    private fun CallActivity.player() = javaClass.getDeclaredField("player").apply { isAccessible = true }.get(this) as CallRingtonePlayer
    private fun CallActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun CallActivity.status() = findViewById<TextView>(R.id.status_tv).text.toString()
    /**
     * Returns the last created engine only if it is on this call's channel and not yet destroyed,
     * so null means not joined.
     */
    private fun joined(id: String) = RtcEngine.lastCreated?.takeIf { it.channelName == id && !it.destroyed }
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }
    /**
     * Acts as the other side: accepting, or ending with reason "hangup", with callbacks that
     * ignore the result.
     */
    private fun remote(accept: Boolean, id: String) = if (accept) ServerCallApi.acceptCall(id, ivan, {}, {})
        else ServerCallApi.endCall(id, ivan, "hangup", {}, {})

    @Test
    fun j16HistoryShowsEveryKindWithDurationAndTime() {
        // Started 330 s ago, this call shows "5 мин назад": 5.5 minutes is shown as 5, so the
        // minutes are rounded down.
        addCall("call-recent", ivan, anna, iso.format(Instant.now().minusSeconds(330)))
        val rv = history().findViewById<RecyclerView>(R.id.recycler_view)
        // The four calls the backend starts with for this user, plus the one added above.
        waitFor { (rv.adapter?.itemCount ?: 0) == 5 }
        val rows = rv.rows()
        // Rows come newest first, so the call just added is row 0.
        assertEquals("Пропущенный, 5 мин назад", rows[0].text(R.id.call_info))
        assertEquals(R.drawable.ic_call_missed, rows[0].icon())
        assertEquals("Иван Петров", rows[1].text(R.id.contact_name))
        assertTrue(rows[1].text(R.id.call_info).startsWith("Пропущенный, "))
        assertEquals("Ольга Кузнецова", rows[2].text(R.id.contact_name))
        assertTrue(rows[2].text(R.id.call_info).startsWith("Нет ответа, "))
        assertEquals(R.drawable.ic_call_outgoing, rows[2].icon())
        // Durations use minutes:seconds, as in 2:05 for 125 s.
        assertTrue(rows[3].text(R.id.call_info).run { startsWith("Исходящий, ") && endsWith(" (2:05)") })
        assertEquals(R.drawable.ic_call_outgoing, rows[3].icon())
        assertTrue(rows[4].text(R.id.call_info).run { startsWith("Входящий, ") && endsWith(" (14:56)") })
        assertEquals(R.drawable.ic_call_incoming, rows[4].icon())
    }

    @Test
    fun j16EmptyErrorAndNoSessionStates() {
        // This account has no calls, so only the empty view shows.
        signIn("admin@chat-server.example", "Администратор")
        val empty = history()
        waitFor { empty.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recycler_view).visibility)

        // With the backend down, loading fails and the error view shows a non-blank message.
        TestBackend.stop()
        val failed = history()
        waitFor { failed.findViewById<View>(R.id.error_view).visibility == View.VISIBLE }
        assertTrue(failed.findViewById<TextView>(R.id.error_view).text.isNotBlank())

        // Without a stored session, the activity finishes at once and shows the session-expired
        // toast.
        ServerSessionStore.clear(app)
        val closed = history()
        assertTrue(closed.isFinishing)
        assertEquals(app.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j17RedialFromHistoryStartsACallAsCaller() {
        val activity = history()
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (rv.adapter?.itemCount ?: 0) == 4 }
        // Row 0 is the newest call in the backend's starting history.
        rv.rows()[0].findViewById<View>(R.id.call_back_btn).performClick() // missed call from Ivan
        var started: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        // single() also proves that redialing created exactly one new ringing session, with anna
        // as caller.
        val session = server.read { calls.single { it.optString("state") == "ringing" } }
        assertEquals(anna to ivan, session.optString("caller_email") to session.optString("callee_email"))
        assertEquals("chat-1", session.optString("chat_id"))
        val i = started!!
        assertEquals(CallActivity::class.java.name, i.component?.className)
        assertEquals(session.optString("id"), i.getStringExtra("sessionId"))
        assertEquals("chat-1", i.getStringExtra("chatId"))
        assertEquals(ivan, i.getStringExtra("otherEmail"))
        assertEquals("Иван Петров", i.getStringExtra("callerName"))
        assertTrue(i.getBooleanExtra("isCaller", false))
    }

    @Test
    fun j18CallerRingsUntilAcceptedThenTalksUntilTheOtherSideEnds() {
        addCall("call-t", anna, ivan)
        val before = RtcEngine.lastCreated
        val activity = screen("call-t", caller = true).get()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The caller hears ringback from the start and keeps hearing it during about 10 s of
        // polls, with the ringtone tone played at least three times.
        assertTrue(activity.player().isOutgoingRinging())
        settle(10) // several polls while ringing
        assertTrue(activity.player().isOutgoingRinging() && tones().count { it == ToneGenerator.TONE_SUP_RINGTONE } >= 3)
        // No engine is created before the other side accepts.
        assertTrue(RtcEngine.lastCreated === before)

        // The accept is seen only through a poll, which then joins the channel and stops the
        // ringback.
        remote(accept = true, "call-t")
        waitTicks { joined("call-t") != null }
        val engine = joined("call-t")!!
        assertNotSame(before, engine)
        assertFalse(activity.player().isOutgoingRinging())
        assertEquals(app.getString(R.string.call_screen_connected), activity.status())

        // Mute and speaker reach the engine, and the speaker setting also reaches AudioManager; a
        // second speaker click turns both off.
        activity.click(R.id.mute_btn)
        assertTrue(engine.localAudioMuted)
        activity.click(R.id.speaker_btn)
        assertTrue(engine.speakerphoneEnabled && audio.isSpeakerphoneOn)
        activity.click(R.id.speaker_btn)
        assertFalse(engine.speakerphoneEnabled || audio.isSpeakerphoneOn)

        // A remote hang-up, seen by a poll, finishes the screen, destroys the engine and plays the
        // prompt tone.
        remote(accept = false, "call-t")
        waitTicks { activity.isFinishing }
        assertTrue(engine.destroyed && ToneGenerator.TONE_PROP_PROMPT in tones())
    }

    @Test
    fun j18CalleeAcceptsThenEnds() {
        addCall("call-t", ivan, anna)
        val activity = screen("call-t", caller = false).get()
        assertTrue(activity.player().isIncomingRinging())
        // Accepting marks the call accepted on the server before joining, and stops the incoming
        // ring.
        activity.click(R.id.accept_btn)
        waitTicks { joined("call-t") != null }
        assertEquals("accepted", call("call-t").optString("state"))
        assertFalse(activity.player().isIncomingRinging())
        val engine = joined("call-t")!!

        // Ending locally finishes the screen and destroys the engine at once; the server then
        // records reason "ended" by anna.
        activity.click(R.id.end_btn)
        assertTrue(activity.isFinishing && engine.destroyed)
        waitFor { call("call-t").optString("state") == "ended" }
        assertEquals("ended" to anna, call("call-t").run { optString("ended_reason") to optString("ended_by_email") })
    }

    @Test
    fun j18CalleeDeclinesAndCallerBacksOut() {
        addCall("call-t", ivan, anna)
        val before = RtcEngine.lastCreated
        val activity = screen("call-t", caller = false).get()
        // Declining ends the call with reason "declined" without ever creating an engine.
        activity.click(R.id.decline_btn)
        assertTrue(activity.isFinishing)
        waitFor { call("call-t").optString("state") == "ended" }
        assertEquals("declined", call("call-t").optString("ended_reason"))
        assertTrue(RtcEngine.lastCreated === before)

        addCall("call-b", anna, ivan)
        val caller = screen("call-b", caller = true)
        // A caller who backs out and destroys the screen ends the call as "cancelled".
        caller.get().onBackPressedDispatcher.onBackPressed()
        caller.pause().stop().destroy()
        waitFor { call("call-b").optString("state") == "ended" }
        assertEquals("cancelled", call("call-b").optString("ended_reason"))
    }

    /**
     * Counts each listener callback and keeps the last end reason, so tests can check how many
     * times each one fired.
     */
    private class Counts : CallServerSync.CallStateListener {
        val accepted = AtomicInteger(); val ended = AtomicInteger(); val errors = AtomicInteger()
        @Volatile var reason: String? = null
        override fun onCallAccepted() { accepted.incrementAndGet() }
        override fun onCallEnded(reason: String) { this.reason = reason; ended.incrementAndGet() }
        override fun onSyncError(error: String) { errors.incrementAndGet() }
    }

    @Test
    fun serverSyncReportsEachStateAndStopsOnEndOrRepeatedErrors() {
        addCall("call-a", anna, ivan, state = "accepted"); addCall("call-e", anna, ivan, state = "ended")
        call("call-e").put("ended_reason", "hangup")

        val a = Counts()
        // An accepted call is reported on every poll, not once, so the count passes 3 before
        // cleanup stops polling.
        CallServerSync("call-a", anna).apply { startMonitoring(a); waitTicks { a.accepted.get() >= 3 }; cleanup() } // every poll
        val s = Counts() // stopped while its first poll is in flight: the late answer is dropped
        CallServerSync("call-a", anna).apply { startMonitoring(s); shadowOf(Looper.getMainLooper()).idle(); stopMonitoring() }
        settle(3)
        assertEquals(0, s.accepted.get())
        // An ended call is reported exactly once with its reason, and polling stops: ten more
        // seconds add nothing.
        val e = Counts().also { CallServerSync("call-e", anna).startMonitoring(it) }
        waitTicks { e.ended.get() == 1 }
        settle(10)
        assertEquals(1, e.ended.get())
        assertEquals("hangup", e.reason)

        TestBackend.stop()
        val x = Counts().also { CallServerSync("call-x", anna).startMonitoring(it) }
        // With the backend down, every poll is a sync error.
        waitTicks { x.errors.get() == 3 }
        server = TestBackend.restart() // one good poll resets the count
        addCall("call-x", anna, ivan, state = "accepted")
        waitTicks { x.accepted.get() >= 1 }
        TestBackend.stop()
        waitTicks { x.errors.get() == 8 } // five more failures, not two
        settle(10)
        // Polling stops after five failures in a row: 3 before the good poll, then 5 more gives 8,
        // and ten further seconds leave it at 8.
        assertEquals(8, x.errors.get())
    }

    @Test
    fun adapterClassifiesRows() {
        // The callee is always the other account, so each item has exactly one side equal to the
        // user.
        fun item(caller: String, state: String, accepted: String? = null, ended: String? = null) = ServerCallApi.CallHistoryItem(
            "c", "chat-1", caller, if (caller == anna) ivan else anna, "Caller", "", "Callee", null, state,
            "2020-01-01T10:00:00.000Z", accepted, ended, null, null)
        val items = listOf(item(ivan, "ringing"), item(anna, "ringing"),
            item(anna, "accepted", "2020-01-01T10:00:00.000Z", "2020-01-01T10:02:05.000Z"),
            item(ivan, "accepted", "2020-01-01T10:00:00.000Z"))
        // The user email is given in mixed case, yet anna's rows still come out as outgoing, so
        // the adapter compares emails without regard to case.
        val adapter = CallHistoryAdapter(items, "Anna@Mail.Example") {}
        val infos = items.indices.map { i ->
            adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, i) }.binding.callInfo.text.toString()
        }
        // Ringing from Ivan is missed, ringing from anna is unanswered, and accepted calls are
        // outgoing or incoming by who called.
        assertEquals(listOf("Пропущенный", "Нет ответа", "Исходящий", "Входящий"), infos.map { it.substringBefore(",") })
        // Accepted at 10:00:00 and ended at 10:02:05 gives 125 s, shown as 2:05; an accepted call
        // with no end time gets no duration.
        assertTrue(infos[2].endsWith(" (2:05)"))
        assertFalse(infos[3].contains("("))
    }
}
