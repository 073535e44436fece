package com.example.vibechat

/**
 * One update manifest as AppUpdateManager reads it.
 */
data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minimumVersionCode: Int,
    val title: String,
    val description: String,
    val downloadUrl: String,
    val force: Boolean
)
