/*
 * Downloads the update described by info, then installs the resulting APK; if the download fails,
 * it returns without installing or reporting anything.
 */
package com.example.screenx.manager.ui

import android.content.Context
import com.example.screenx.manager.update.AppUpdateDownloadManager
import com.example.screenx.manager.update.AppUpdateInfo
import com.example.screenx.manager.update.AppUpdateInstaller

internal suspend fun downloadAndInstallUpdate(context: Context, info: AppUpdateInfo) {
    val result = AppUpdateDownloadManager.download(context, info)
    if (result.isSuccess) {
        val file = result.getOrThrow()
        AppUpdateInstaller.installApk(context, file)
    }
}
