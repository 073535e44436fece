package com.example.vibechat

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Утилиты для работы с сетью в контексте чата.
 * Логика проверки доступности интернета.
 */
object ChatNetworkUtils {
    private const val TAG = "ChatNetworkUtils"
    
    /**
     * Проверка доступности интернета.
     * Определяет наличие активной сети с валидированным соединением.
     * 
     * @param context Контекст приложения
     * @return true если сеть доступна и валидирована, false иначе
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        // With as?, a missing or unexpected service object gives null instead of throwing, and the
        // network is reported as unavailable.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            Log.d(TAG, "isNetworkAvailable: ConnectivityManager is null")
            return false
        }
        
        val network = connectivityManager.activeNetwork
        if (network == null) {
            Log.d(TAG, "isNetworkAvailable: No active network")
            return false
        }
        
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            Log.d(TAG, "isNetworkAvailable: No network capabilities")
            return false
        }
        
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Both capabilities are required. INTERNET only means the network claims internet access,
        // while VALIDATED means the system confirmed it. A captive portal or a dead Wi-Fi link
        // therefore counts as offline.
        val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        
        Log.d(TAG, "isNetworkAvailable: hasInternet=$hasInternet, hasValidated=$hasValidated")
        
        return hasInternet && hasValidated
    }
}
