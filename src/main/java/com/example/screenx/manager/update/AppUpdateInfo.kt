package com.example.screenx.manager.update

/** One release as the update manifest describes it. */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
)
