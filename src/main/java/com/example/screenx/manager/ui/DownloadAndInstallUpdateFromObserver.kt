/*
 * Runs the same download-then-install steps as downloadAndInstallUpdate: fetch the file for info,
 * then hand it to the installer.
 */
package com.example.screenx.manager.ui

import android.content.Context
import com.example.screenx.manager.update.AppUpdateDownloadManager
import com.example.screenx.manager.update.AppUpdateInfo
import com.example.screenx.manager.update.AppUpdateInstaller

// ============================================================
// AŽURIRANJE APLIKACIJE
// ============================================================

internal suspend fun downloadAndInstallUpdateFromObserver(context: Context, info: AppUpdateInfo) {
    val result = AppUpdateDownloadManager.download(context, info)
    // A failed download is dropped silently; getOrThrow below cannot throw, since success was
    // checked.
    if (result.isSuccess) {
        val file = result.getOrThrow()
        AppUpdateInstaller.installApk(context, file)
    }
}
