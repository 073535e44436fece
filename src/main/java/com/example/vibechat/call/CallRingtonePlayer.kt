/*
 * Plays the feedback around a call: a system ringtone with repeating vibration for incoming calls,
 * ToneGenerator beeps for outgoing ringback, and a short tone when a call ends. The incoming and
 * outgoing parts each keep a flag that makes their start and stop calls idempotent; a flag is set
 * only after its start succeeds, so a failed start can be tried again. Outgoing ringback takes two
 * steps: startOutgoingRingback only creates the generator, and each audible beep needs a separate
 * playOutgoingBeep call. cleanup stops both parts and any vibration.
 */
package com.example.vibechat.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Manages all ringtone and vibration feedback for calls
 */
class CallRingtonePlayer(private val context: Context) {

    companion object {
        private const val TAG = "CallRingtonePlayer"
        private const val OUTGOING_BEEP_STREAM = AudioManager.STREAM_VOICE_CALL
        /**
         * ToneGenerator volume is on a 0 to 100 scale, relative to the voice call stream's volume.
         */
        private const val OUTGOING_BEEP_VOLUME = 80
    }

    private var incomingRingtone: Ringtone? = null
    private var outgoingToneGenerator: ToneGenerator? = null
    private var vibrator: Vibrator? = null

    private var isIncomingRinging = false
    private var isOutgoingRinging = false

    init {
        // The vibrator is looked up once here and reused by every start and stop.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * Start incoming call ringtone + vibration
     */
    fun startIncomingRingtone() {
        if (isIncomingRinging) return

        try {
            val ringtoneUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            incomingRingtone = RingtoneManager.getRingtone(context, ringtoneUri)

            // Looping and per-ringtone volume exist only from API 28; below that neither is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                incomingRingtone?.isLooping = true
                incomingRingtone?.volume = 0.8f
            }

            // Set ringtone audio attributes
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            incomingRingtone?.setAudioAttributes(audioAttributes)

            incomingRingtone?.play()

            // Start vibration pattern: ring for 1s, pause 0.5s, repeat
            startVibration()

            isIncomingRinging = true
            Log.d(TAG, "Incoming ringtone started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start incoming ringtone: ${e.message}")
        }
    }

    /**
     * Stop incoming call ringtone + vibration
     */
    fun stopIncomingRingtone() {
        if (!isIncomingRinging) return

        // If stop throws, the flag stays true, so a later stop call tries again.
        try {
            incomingRingtone?.stop()
            incomingRingtone = null
            stopVibration()
            isIncomingRinging = false
            Log.d(TAG, "Incoming ringtone stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop incoming ringtone: ${e.message}")
        }
    }

    /**
     * Start outgoing call ringback tone
     */
    fun startOutgoingRingback() {
        if (isOutgoingRinging) return

        try {
            // Create ToneGenerator for outgoing ringing
            outgoingToneGenerator = ToneGenerator(OUTGOING_BEEP_STREAM, OUTGOING_BEEP_VOLUME)
            isOutgoingRinging = true
            Log.d(TAG, "Outgoing ringback started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start outgoing ringback: ${e.message}")
        }
    }

    /**
     * Play outgoing call beep (for "ringing" effect)
     */
    fun playOutgoingBeep(durationMs: Int = 1000) {
        if (!isOutgoingRinging) return

        try {
            // Each call plays one tone lasting durationMs, 1000 ms by default, so the caller sets
            // the ringback rhythm by how often it calls this.
            outgoingToneGenerator?.let { tone ->
                tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, durationMs)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play outgoing beep: ${e.message}")
        }
    }

    /**
     * Stop outgoing ringback tone
     */
    fun stopOutgoingRingback() {
        if (!isOutgoingRinging) return

        try {
            // The generator is released and dropped, so the next start builds a new one.
            outgoingToneGenerator?.let { tone ->
                tone.stopTone()
                tone.release()
            }
            outgoingToneGenerator = null
            isOutgoingRinging = false
            Log.d(TAG, "Outgoing ringback stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop outgoing ringback: ${e.message}")
        }
    }

    private fun startVibration() {
        try {
            // Waveform entries alternate off and on, starting with off: a 0 ms wait, 1000 on, 500
            // off, 1000 on, 500 off; repeat index 0 loops the whole array until cancel.
            val pattern = longArrayOf(0, 1000, 500, 1000, 500)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrationEffect = VibrationEffect.createWaveform(
                    pattern,
                    0  // Repeat from start
                )
                vibrator?.vibrate(vibrationEffect)
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start vibration: ${e.message}")
        }
    }

    private fun stopVibration() {
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop vibration: ${e.message}")
        }
    }

    /**
     * Play end call tone (single beep when call ends)
     */
    fun playEndCallTone() {
        // Uses its own generator and ignores the ringing flags, so it can play even after cleanup.
        try {
            val endTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50)
            endTone.startTone(ToneGenerator.TONE_PROP_PROMPT, 200)

            // Release after playing
            Handler(Looper.getMainLooper()).postDelayed({
                endTone.release()
            }, 300)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play end call tone: ${e.message}")
        }
    }

    /**
     * Cleanup all resources
     */
    fun cleanup() {
        stopIncomingRingtone()
        stopOutgoingRingback()
        // Called again because stopIncomingRingtone returns early when the incoming flag is false.
        stopVibration()
        Log.d(TAG, "Ringtone player cleaned up")
    }

    fun isIncomingRinging(): Boolean = isIncomingRinging

    fun isOutgoingRinging(): Boolean = isOutgoingRinging
}
