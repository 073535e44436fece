// Stand-in for the Agora RTC SDK (io.agora.rtc2). The real SDK's engine is native Android code
// that cannot load on the JVM used for builds and tests, so this file keeps only the members the
// app calls. The engine records its state so tests can read it, and joining a channel reports
// onJoinChannelSuccess to the handler at once.
package io.agora.rtc2

import android.content.Context

object Constants {
    const val CHANNEL_PROFILE_COMMUNICATION = 0
    const val CLIENT_ROLE_BROADCASTER = 1
}

class ChannelMediaOptions {
    @JvmField var channelProfile: Int? = null
    @JvmField var clientRoleType: Int? = null
}

abstract class IRtcEngineEventHandler {
    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onError(err: Int) {}
}

class RtcEngineConfig {
    @JvmField var mContext: Context? = null
    @JvmField var mAppId: String? = null
    @JvmField var mEventHandler: IRtcEngineEventHandler? = null
}

open class RtcEngine protected constructor(val config: RtcEngineConfig) {
    var audioEnabled = false
        private set
    var channelName: String? = null
        private set
    var uid = 0
        private set
    var options: ChannelMediaOptions? = null
        private set
    var localAudioMuted = false
        private set
    var speakerphoneEnabled = false
        private set
    var playbackVolume = 100
        private set
    var recordingVolume = 100
        private set
    var destroyed = false
        private set

    open fun enableAudio(): Int {
        audioEnabled = true
        return 0
    }

    /**
     * The token is ignored here, whereas the real SDK checks it against the project's
     * authentication settings.
     */
    open fun joinChannel(token: String?, channelName: String, uid: Int, options: ChannelMediaOptions): Int {
        this.channelName = channelName
        this.uid = uid
        this.options = options
        config.mEventHandler?.onJoinChannelSuccess(channelName, uid, 0)
        return 0
    }

    open fun leaveChannel(): Int {
        channelName = null
        return 0
    }

    open fun muteLocalAudioStream(muted: Boolean): Int {
        localAudioMuted = muted
        return 0
    }

    open fun setEnableSpeakerphone(enabled: Boolean): Int {
        speakerphoneEnabled = enabled
        return 0
    }

    /**
     * Any volume is stored and 0 returned, while the real SDK accepts only 0 to 400.
     */
    open fun adjustPlaybackSignalVolume(volume: Int): Int {
        playbackVolume = volume
        return 0
    }

    open fun adjustRecordingSignalVolume(volume: Int): Int {
        recordingVolume = volume
        return 0
    }

    companion object {
        /** The engine from the latest create, kept after destroy so tests can read its final state. */
        @JvmStatic
        var lastCreated: RtcEngine? = null
            private set

        private var current: RtcEngine? = null

        @JvmStatic
        @Synchronized
        fun create(config: RtcEngineConfig): RtcEngine {
            val engine = RtcEngine(config)
            current = engine
            lastCreated = engine
            return engine
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            current?.destroyed = true
            current = null
        }
    }
}
