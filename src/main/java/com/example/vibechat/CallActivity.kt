/*
 * Runs one voice call from ringing to hang-up. CallServerSync polls the session state and reports
 * accepted or ended through callStateListener. connectCall then stops the ring sounds, starts the
 * Agora engine and audio router and shows a running duration. releaseCall tears everything down
 * once. Every exit ends in releaseCall, whether it comes from a button, a remote end or leaving
 * the screen. isConnected and isReleased keep these steps from running twice or after teardown.
 */
package com.example.vibechat

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.vibechat.call.CallAgoraManager
import com.example.vibechat.call.CallAudioRouter
import com.example.vibechat.call.CallRingtonePlayer
import com.example.vibechat.call.CallServerSync
import com.example.vibechat.databinding.ActivityCallBinding
import io.agora.rtc2.IRtcEngineEventHandler

/**
 * Voice call screen. The caller hears the ringback until the server reports the call accepted;
 * the callee hears the ringtone and accepts or declines. Both sides then join the Agora channel
 * named after the session id.
 */
class CallActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CallActivity"
        private const val RINGBACK_INTERVAL_MS = 3000L
        private const val DURATION_TICK_MS = 1000L
    }

    private lateinit var binding: ActivityCallBinding
    private lateinit var sync: CallServerSync
    private lateinit var agora: CallAgoraManager
    private lateinit var router: CallAudioRouter
    private lateinit var player: CallRingtonePlayer

    private val handler = Handler(Looper.getMainLooper())
    private var sessionId = ""
    private var isCaller = false
    /**
     * Set once in connectCall and never cleared; it decides between "ended" and "cancelled" or
     * "declined" when the call is ended.
     */
    private var isConnected = false
    /**
     * Set first in releaseCall, and every late callback checks it so that nothing touches released
     * components.
     */
    private var isReleased = false
    private var isMuted = false
    private var isSpeakerOn = false
    private var connectedAt = 0L

    /**
     * Only logs, because the call state is driven by the server poll and not by Agora's join and
     * leave events.
     */
    private val eventHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            Log.d(TAG, "Joined channel $channel as $uid")
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            Log.d(TAG, "Remote user joined: $uid")
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            Log.d(TAG, "Remote user offline: $uid, reason $reason")
        }

        override fun onError(err: Int) {
            Log.e(TAG, "Agora error: $err")
        }
    }

    private val routeListener = object : CallAudioRouter.AudioRouteListener {
        override fun onAudioRouteChanged(route: Int, availableDevices: List<Int>) {
            // Keeps the flag in step with every route change the router reports, not only those
            // made by toggleSpeaker.
            isSpeakerOn = route == CallAudioRouter.ROUTE_SPEAKER
            updateSpeakerButton()
        }
    }

    private val callStateListener = object : CallServerSync.CallStateListener {
        override fun onCallAccepted() {
            // Reported on every poll while the call stays accepted; connectCall acts only once.
            runOnUiThread { connectCall() }
        }

        override fun onCallEnded(reason: String) {
            runOnUiThread {
                // Ignored once this side has already released, for example after pressing end.
                if (isReleased) return@runOnUiThread
                Log.d(TAG, "Call ended by the other side: $reason")
                binding.statusTv.text = getString(R.string.call_screen_ended)
                releaseCall()
                player.playEndCallTone()
                finish()
            }
        }

        override fun onSyncError(error: String) {
            Log.w(TAG, "Call sync error: $error")
        }
    }

    private val ringbackRunnable = object : Runnable {
        override fun run() {
            player.playOutgoingBeep()
            // Reposts itself until connectCall or releaseCall removes it.
            handler.postDelayed(this, RINGBACK_INTERVAL_MS)
        }
    }

    private val durationRunnable = object : Runnable {
        override fun run() {
            // Example: 125,000 ms after connect gives 125 s, shown as "02:05". Past an hour the
            // minutes keep counting, so 3,700 s shows "61:40".
            val seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000
            binding.durationTv.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            handler.postDelayed(this, DURATION_TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keys are plain strings matching the extras ChatActivity puts. A missing session id
        // becomes "", which also names the channel.
        sessionId = intent.getStringExtra("sessionId").orEmpty()
        isCaller = intent.getBooleanExtra("isCaller", false)
        val otherEmail = intent.getStringExtra("otherEmail").orEmpty()
        val callerName = intent.getStringExtra("callerName").orEmpty()
        val callerImage = intent.getStringExtra("callerImage").orEmpty()

        binding.nameTv.text = callerName.ifBlank { otherEmail }
        if (callerImage.isNotBlank()) {
            Glide.with(this)
                .load(callerImage)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .circleCrop()
                .into(binding.avatarIv)
        } else {
            binding.avatarIv.setImageResource(R.drawable.default_avatar)
        }

        // The poller is built for this session and the signed-in email, and all four helpers exist
        // before any button can be pressed.
        sync = CallServerSync(sessionId, ServerSessionStore.getEmail(this))
        agora = CallAgoraManager(this, getString(R.string.agora_app_id), eventHandler)
        router = CallAudioRouter(this)
        player = CallRingtonePlayer(this)

        binding.endBtn.setOnClickListener { endCall() }
        binding.acceptBtn.setOnClickListener { acceptCall() }
        binding.declineBtn.setOnClickListener { declineCall() }
        binding.muteBtn.setOnClickListener { toggleMute() }
        binding.speakerBtn.setOnClickListener { toggleSpeaker() }

        if (isCaller) {
            binding.statusTv.text = getString(R.string.call_screen_calling)
            binding.endBtn.visibility = View.VISIBLE
            player.startOutgoingRingback()
            handler.post(ringbackRunnable)
        } else {
            binding.statusTv.text = getString(R.string.call_screen_incoming)
            binding.incomingActions.visibility = View.VISIBLE
            player.startIncomingRingtone()
        }
        // The callee polls too while ringing, so a caller who hangs up first closes this screen.
        sync.startMonitoring(callStateListener)
    }

    private fun acceptCall() {
        // Disabled so that a second tap cannot send a second accept while the request runs.
        binding.acceptBtn.isEnabled = false
        binding.statusTv.text = getString(R.string.call_screen_connecting)
        sync.acceptCall(
            onSuccess = {
                runOnUiThread {
                    if (isReleased) return@runOnUiThread
                    // connectCall runs first, so the sounds stop and the channel is joined before
                    // the poll restarts.
                    connectCall()
                    // Restart the poll as an active call so an end by the other side is seen.
                    sync.stopMonitoring()
                    sync.startMonitoring(callStateListener, isActiveCall = true)
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (isReleased) return@runOnUiThread
                    // On failure the screen goes back to ringing so the user can try again.
                    binding.acceptBtn.isEnabled = true
                    binding.statusTv.text = getString(R.string.call_screen_incoming)
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun declineCall() {
        // The end request is sent without waiting. The screen closes at once, and a failure is
        // only logged.
        sync.endCall(
            reason = "declined",
            onSuccess = {},
            onError = { error -> Log.e(TAG, "Decline failed: $error") }
        )
        releaseCall()
        finish()
    }

    private fun endCall() {
        sync.endCall(
            reason = if (isConnected) "ended" else "cancelled",
            onSuccess = {},
            onError = { error -> Log.e(TAG, "End call failed: $error") }
        )
        releaseCall()
        player.playEndCallTone()
        finish()
    }

    private fun connectCall() {
        // Guards against the accept path and the repeated poll reports both calling in, and
        // against connecting after release.
        if (isConnected || isReleased) return
        isConnected = true

        handler.removeCallbacks(ringbackRunnable)
        player.stopOutgoingRingback()
        player.stopIncomingRingtone()

        // The engine is set up and the channel joined before the router starts. The router begins
        // on the earpiece until the speaker button is pressed.
        agora.initialize()
        agora.joinChannel(sessionId)
        router.initialize(routeListener)
        router.setRoute(CallAudioRouter.ROUTE_EARPIECE)

        binding.statusTv.text = getString(R.string.call_screen_connected)
        binding.incomingActions.visibility = View.GONE
        binding.endBtn.visibility = View.VISIBLE
        binding.callControls.visibility = View.VISIBLE
        binding.durationTv.visibility = View.VISIBLE

        // The clock starts at connect, not at ring, so only talking time is shown.
        connectedAt = SystemClock.elapsedRealtime()
        handler.post(durationRunnable)
    }

    private fun toggleMute() {
        isMuted = !isMuted
        agora.setMicrophoneMute(isMuted)
        // The label shows the action the next tap will take.
        binding.muteBtn.setText(if (isMuted) R.string.call_screen_unmute else R.string.call_screen_mute)
    }

    private fun toggleSpeaker() {
        val speaker = !isSpeakerOn
        // Both the router and Agora are told, and the flag is set afterwards, so the button label
        // follows the new route.
        router.setRoute(if (speaker) CallAudioRouter.ROUTE_SPEAKER else CallAudioRouter.ROUTE_EARPIECE)
        agora.setSpeakerphoneOn(speaker)
        isSpeakerOn = speaker
        updateSpeakerButton()
    }

    private fun updateSpeakerButton() {
        binding.speakerBtn.setText(
            if (isSpeakerOn) R.string.call_screen_speaker_off else R.string.call_screen_speaker_on
        )
    }

    private fun releaseCall() {
        // End, decline, remote end and onDestroy may all call this; only the first call does the
        // work.
        if (isReleased) return
        isReleased = true
        handler.removeCallbacks(ringbackRunnable)
        handler.removeCallbacks(durationRunnable)
        agora.destroy()
        router.cleanup()
        player.cleanup()
        sync.cleanup()
    }

    override fun onDestroy() {
        // Leaving by back (not through the buttons) ends the session too, so the other side stops ringing.
        if (isFinishing && !isReleased) {
            // Uses the same reason rules as the buttons, and a callee who never answered records
            // "declined".
            sync.endCall(if (isConnected) "ended" else if (isCaller) "cancelled" else "declined", {}, { Log.e(TAG, "End call failed: $it") })
        }
        // Runs on every destroy, and does nothing when a button or the remote end already
        // released.
        releaseCall()
        super.onDestroy()
    }
}
