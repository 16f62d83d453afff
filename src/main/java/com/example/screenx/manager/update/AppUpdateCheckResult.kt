package com.example.screenx.manager.update

/** What AppUpdateRepository.checkForUpdate found. */
sealed class AppUpdateCheckResult {
    data class UpdateAvailable(val info: AppUpdateInfo) : AppUpdateCheckResult()
    data object UpToDate : AppUpdateCheckResult()
    data class Error(val message: String) : AppUpdateCheckResult()
}
