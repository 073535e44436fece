/*
 * Switches call audio between speaker, earpiece and Bluetooth through AudioManager, and reports
 * the current route plus the routes it offers to one listener. initialize puts the device in
 * communication mode, registers for device add and remove events and sends a first report;
 * setRoute applies a route and reports again; cleanup undoes all of this and restores normal mode.
 * The ROUTE_ constants serve both as route values and as entries in the reported device list. On
 * device changes only the report is resent; the stored route is not re-chosen.
 */
package com.example.vibechat.call

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Handles audio routing for calls (Speaker, Earpiece, Bluetooth)
 */
class CallAudioRouter(private val context: Context) {

    companion object {
        private const val TAG = "CallAudioRouter"
        
        /**
         * ROUTE_AUTO is a request, not a lasting state: setRoute resolves it to one of the other
         * three, and currentRoute then holds that route.
         */
        const val ROUTE_AUTO = 0
        const val ROUTE_SPEAKER = 1
        const val ROUTE_EARPIECE = 2
        const val ROUTE_BLUETOOTH = 3
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var currentRoute = ROUTE_AUTO
    private var listener: AudioRouteListener? = null
    private var audioDeviceCallback: AudioDeviceCallback? = null

    interface AudioRouteListener {
        fun onAudioRouteChanged(route: Int, availableDevices: List<Int>)
    }

    /**
     * Initialize audio routing
     */
    fun initialize(listener: AudioRouteListener) {
        this.listener = listener

        // Set audio mode to voice call
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // Register for audio device changes
        audioDeviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                notifyRouteChanged()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                notifyRouteChanged()
            }
        }
        // A null handler means the callbacks run on the main looper's thread.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)

        // Initial route notification
        notifyRouteChanged()
    }

    /**
     * Set audio route
     */
    fun setRoute(route: Int) {
        // Stored before the work so the nested setRoute calls from the AUTO branch overwrite it
        // with the concrete route.
        currentRoute = route
        if (route == ROUTE_SPEAKER || route == ROUTE_EARPIECE) {
            // Leaving Bluetooth closes its voice link, which older versions would keep using.
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }

        when (route) {
            ROUTE_SPEAKER -> {
                audioManager.isSpeakerphoneOn = true
                // On API 31 and later the communication device is also chosen; if the builtin
                // speaker is not in the available list, only the speakerphone flag is applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audioManager.availableCommunicationDevices
                    devices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.let {
                        audioManager.communicationDevice = it
                    }
                }
                Log.d(TAG, "Audio route set to SPEAKER")
            }
            ROUTE_EARPIECE -> {
                audioManager.isSpeakerphoneOn = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audioManager.availableCommunicationDevices
                    devices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }?.let {
                        audioManager.communicationDevice = it
                    }
                }
                Log.d(TAG, "Audio route set to EARPIECE")
            }
            ROUTE_BLUETOOTH -> {
                // Start Bluetooth SCO
                audioManager.isBluetoothScoOn = true
                audioManager.startBluetoothSco()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audioManager.availableCommunicationDevices
                    devices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }?.let {
                        audioManager.communicationDevice = it
                    }
                }
                Log.d(TAG, "Audio route set to BLUETOOTH")
            }
            // Example: with a Bluetooth SCO or A2DP output connected, AUTO goes to
            // ROUTE_BLUETOOTH; with only a wired or USB headset, to ROUTE_EARPIECE; with neither,
            // to ROUTE_SPEAKER. The nested call already notifies, so the listener gets a second
            // report below with the same route.
            ROUTE_AUTO -> {
                // Pick a route based on connected devices
                if (isBluetoothAvailable()) {
                    setRoute(ROUTE_BLUETOOTH)
                } else if (isWiredHeadsetPlugged()) {
                    setRoute(ROUTE_EARPIECE)
                } else {
                    setRoute(ROUTE_SPEAKER)
                }
            }
        }

        notifyRouteChanged()
    }

    /**
     * Check if Bluetooth device is connected
     */
    fun isBluetoothAvailable(): Boolean {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || 
                   it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
    }

    /**
     * Check if wired headset is plugged
     */
    fun isWiredHeadsetPlugged(): Boolean {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || 
                   it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                   it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
    }

    /**
     * Get available audio devices
     */
    fun getAvailableDevices(): List<Int> {
        val devices = mutableListOf<Int>()
        
        devices.add(ROUTE_SPEAKER)
        devices.add(ROUTE_EARPIECE)
        if (isBluetoothAvailable()) {
            devices.add(ROUTE_BLUETOOTH)
        }

        return devices
    }

    /**
     * Get current route
     */
    fun getCurrentRoute(): Int = currentRoute

    private fun notifyRouteChanged() {
        listener?.onAudioRouteChanged(currentRoute, getAvailableDevices())
    }

    /**
     * Cleanup and restore audio settings
     */
    fun cleanup() {
        // Unregistered first so that no device event sends a report while the settings are being
        // reset.
        audioDeviceCallback?.let {
            audioManager.unregisterAudioDeviceCallback(it)
        }
        
        audioManager.isSpeakerphoneOn = false
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
        audioManager.mode = AudioManager.MODE_NORMAL

        Log.d(TAG, "Audio router cleaned up")
    }
}
