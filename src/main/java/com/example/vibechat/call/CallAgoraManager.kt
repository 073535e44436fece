/*
 * Wraps one Agora RtcEngine for audio-only calls: initialize creates the engine with the given app
 * id and event handler and turns audio on, joinChannel enters a channel as a broadcaster in the
 * communication profile, and destroy leaves the channel and tears the engine down. initialize must
 * run first, because every other method checks the stored engine and does nothing, or returns
 * false, while it is null. The isJoined flag is the only record of channel membership and gates
 * leaveChannel.
 */
package com.example.vibechat.call

import android.content.Context
import android.util.Log
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig

/**
 * Manages Agora RTC Engine for voice calls
 */
class CallAgoraManager(
    private val context: Context,
    private val appId: String,
    private val eventHandler: IRtcEngineEventHandler
) {
    companion object {
        private const val TAG = "CallAgoraManager"
    }

    private var rtcEngine: RtcEngine? = null
    /**
     * Set true only when joinChannel's request returns 0, so it records an accepted request, not a
     * join confirmed through the event handler.
     */
    private var isJoined = false

    /**
     * Initialize Agora RTC Engine
     */
    fun initialize(): Boolean {
        return try {
            val config = RtcEngineConfig()
            config.mContext = context
            config.mAppId = appId
            config.mEventHandler = eventHandler

            // If create throws, the catch below returns false and rtcEngine keeps its previous
            // value.
            rtcEngine = RtcEngine.create(config)
            rtcEngine?.enableAudio()

            Log.d(TAG, "Agora RTC engine initialized")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Agora: ${e.message}")
            false
        }
    }

    /**
     * Join channel
     */
    fun joinChannel(channelName: String, uid: Int = 0): Boolean {
        val engine = rtcEngine ?: return false

        return try {
            val options = ChannelMediaOptions()
            options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
            options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER

            // The token is passed as null; a return of 0 counts as success and any other value is
            // logged as an error code.
            val result = engine.joinChannel(
                null,           // token
                channelName,
                uid,
                options
            )

            if (result == 0) {
                isJoined = true
                Log.d(TAG, "Joined channel: $channelName")
                true
            } else {
                Log.e(TAG, "Failed to join channel, error code: $result")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception joining channel: ${e.message}")
            false
        }
    }

    /**
     * Leave current channel
     */
    fun leaveChannel() {
        // The flag check means repeated calls, and the call from destroy, do nothing when no join
        // succeeded.
        if (isJoined) {
            rtcEngine?.leaveChannel()
            isJoined = false
            Log.d(TAG, "Left channel")
        }
    }

    /**
     * Mute/unmute microphone
     */
    fun setMicrophoneMute(muted: Boolean) {
        rtcEngine?.muteLocalAudioStream(muted)
    }

    /**
     * Set speakerphone
     */
    fun setSpeakerphoneOn(enabled: Boolean) {
        rtcEngine?.setEnableSpeakerphone(enabled)
    }

    /**
     * Adjust playback volume
     */
    fun setPlaybackVolume(volume: Int) {
        rtcEngine?.adjustPlaybackSignalVolume(volume)
    }

    /**
     * Adjust recording volume
     */
    fun setRecordingVolume(volume: Int) {
        rtcEngine?.adjustRecordingSignalVolume(volume)
    }

    /**
     * Destroy Agora engine
     */
    fun destroy() {
        // Leaving runs first because leaveChannel needs rtcEngine, which is cleared just after.
        leaveChannel()
        RtcEngine.destroy()
        rtcEngine = null
        Log.d(TAG, "Agora RTC engine destroyed")
    }

    fun isJoinedChannel(): Boolean = isJoined

    fun getEngine(): RtcEngine? = rtcEngine
}
