/*
 * Reacts to connectivity broadcasts by checking whether the active network can reach the internet,
 * and only then asks OfflineQueueManager to schedule its pending-message sync.
 */
package com.example.vibechat.queue

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

class NetworkChangeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NetworkChangeReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // With no context there is no way to query connectivity, so the broadcast is ignored.
        if (context == null) return
        if (isNetworkAvailable(context)) {
            Log.d(TAG, "Network available, scheduling sync")
            OfflineQueueManager.scheduleSync(context)
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // INTERNET alone only says the network claims internet access; VALIDATED requires the
        // system to have confirmed it works, so captive or broken networks do not trigger a sync.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
