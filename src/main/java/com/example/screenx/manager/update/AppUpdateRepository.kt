/*
 * Checks a remote JSON manifest for a newer app version. checkForUpdate runs on the IO dispatcher
 * and asks fetchManifestJson to try each URL in order until one returns a usable body. It then
 * parses that body with parseManifest and compares its versionCode with the caller's. An invalid
 * manifest counts as up to date, while running out of URLs ends in an Error result.
 */
package com.example.screenx.manager.update

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateRepository {
    /**
     * One client is shared by all manifest requests, and it follows redirects so a URL that
     * forwards to the file still yields its body.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    suspend fun checkForUpdate(
        currentVersionCode: Int,
        urls: List<String> = AppUpdateConfig.MANIFEST_URLS,
    ): AppUpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val body = fetchManifestJson(urls) ?: return@withContext AppUpdateCheckResult.UpToDate
            val info = parseManifest(body) ?: return@withContext AppUpdateCheckResult.UpToDate
            // Only a strictly greater code counts: with current 42, a manifest of 42 gives
            // UpToDate and 43 gives UpdateAvailable.
            if (info.versionCode > currentVersionCode) {
                AppUpdateCheckResult.UpdateAvailable(info)
            } else {
                AppUpdateCheckResult.UpToDate
            }
        } catch (e: Exception) {
            // Any failure, including the exception thrown once every URL has failed, becomes an
            // Error with its message or a fixed fallback text.
            AppUpdateCheckResult.Error(e.message ?: "Greška pri provjeri ažuriranja")
        }
    }

    private fun fetchManifestJson(urls: List<String>): String? {
        // Holds the status of the latest URL that answered with a non-success code; network errors
        // and unusable bodies leave it unchanged.
        var lastHttpCode: Int? = null
        for (url in urls) {
            try {
                val body = fetchManifestFromUrl(url)
                // A null body (empty, "null" or HTML) falls through to the next URL, just like an
                // exception.
                if (body != null) return body
            } catch (e: ManifestHttpException) {
                lastHttpCode = e.httpCode
            } catch (_: Exception) {
                // pokušaj sljedeći URL
            }
        }
        // Only the last recorded status decides the message: URLs answering 404 then 500 get the
        // generic text, while 500 then 404 get this one.
        if (lastHttpCode == 404) {
            throw IllegalStateException(
                "Datoteka tvx-manager-update.json nije na serveru (HTTP 404). " +
                    "Uploadajte web-deploy/tvx-manager-update.json na updates.example.",
            )
        }
        throw IllegalStateException(
            "Manifest za ažuriranje nije dostupan. " +
                "Provjerite upload tvx-manager-update.json na updates.example.",
        )
    }

    private fun fetchManifestFromUrl(url: String): String? {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "Mozilla/5.0")
            .header("Accept", "application/json")
            .build()
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty().trim()
            if (!response.isSuccessful) {
                throw ManifestHttpException(response.code)
            }
            if (body.isEmpty() || body.equals("null", ignoreCase = true)) return null
            // An HTML page (e.g. a server error page) is not a manifest
            if (body.startsWith("<") || body.contains("<!DOCTYPE", ignoreCase = true)) {
                return null
            }
            body
        }
    }

    /**
     * Carries the status code so fetchManifestJson can tell HTTP failures apart from other
     * exceptions.
     */
    private class ManifestHttpException(val httpCode: Int) : Exception("HTTP $httpCode")

    private fun parseManifest(jsonBody: String): AppUpdateInfo? {
        return try {
            val json = JSONObject(jsonBody.trim())
            val versionCode = json.optInt("versionCode", 0)
            val versionName = json.optString("versionName", "").trim()
            // A missing versionCode defaults to 0 and is rejected, as is a blank versionName or
            // apkUrl; releaseNotes may be empty.
            if (versionCode <= 0 || versionName.isEmpty()) return null
            val apkUrl = json.optString("apkUrl", "").trim()
            if (apkUrl.isEmpty()) return null
            AppUpdateInfo(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                releaseNotes = json.optString("releaseNotes", "").trim(),
            )
        } catch (_: Exception) {
            // Malformed JSON yields null, which checkForUpdate reports as UpToDate rather than
            // Error.
            null
        }
    }
}
