package com.example.vibechat

import android.media.MediaRecorder

/**
 * Константы аудио-рекордера (битрейты, частоты, форматы).
 */
object ChatRecorderConstants {
    /**
     * AMR-NB works at 8 kHz sampling, and 12200 bps is its highest mode.
     */
    const val AUDIO_ENCODING_BIT_RATE_AMR = 12200  // Битрейт для AMR формат
    const val AUDIO_SAMPLING_RATE_AMR = 8000       // Частота дискретизации для AMR
    const val AUDIO_ENCODING_BIT_RATE = 64000      // Битрейт для AAC формат
    /**
     * These AAC values pair with the MPEG_4 output format and AAC encoder below.
     */
    const val AUDIO_SAMPLING_RATE = 44100           // Частота дискретизации для AAC
    
    const val AUDIO_SOURCE = MediaRecorder.AudioSource.MIC
    const val OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4
    const val AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC
    
    const val OUTPUT_FORMAT_AMR = MediaRecorder.OutputFormat.AMR_NB
    const val AUDIO_ENCODER_AMR = MediaRecorder.AudioEncoder.AMR_NB
}
