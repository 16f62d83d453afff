package com.example.screenx.manager.update

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateDownloadManager {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Downloads the APK into the app's cache (cache/updates, shared through the FileProvider). */
    suspend fun download(context: Context, info: AppUpdateInfo): Result<File> = withContext(Dispatchers.IO) {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "tvx-manager-${info.versionCode}.apk")
        try {
            httpClient.newCall(Request.Builder().url(info.apkUrl).get().build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Preuzimanje ažuriranja nije uspjelo (HTTP ${response.code}).")
                }
                file.outputStream().use { out -> response.body?.byteStream()?.copyTo(out) }
            }
            if (file.length() == 0L) throw IllegalStateException("Preuzeta datoteka ažuriranja je prazna.")
            Result.success(file)
        } catch (e: Exception) {
            file.delete()
            Result.failure(Exception(e.message ?: "Preuzimanje ažuriranja nije uspjelo."))
        }
    }
}
