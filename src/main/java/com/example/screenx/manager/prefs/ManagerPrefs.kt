/*
 * Persists the manager form in encrypted shared preferences and returns it as a ManagerFormState.
 * load reads back only the Jellyfin host, username and password, and returns the other fields
 * empty. save writes every field except the VOD URLs. savePersistentLinks overlays a new state's
 * link and Jellyfin fields on a fresh load and saves the result. The Jellyfin host is normalized
 * on both reads and writes.
 */
package com.example.screenx.manager.prefs

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

const val DEFAULT_JELLYFIN_HOST = ""

/**
 * save joins extraM3uUrls with this separator, so [a, b] is stored as "a\nb".
 */
private const val EXTRA_URLS_SEPARATOR = "\n"

private fun normalizeJellyfinHost(host: String): String {
    val trimmed = host.trim()
    if (trimmed.isEmpty()) return DEFAULT_JELLYFIN_HOST
    return if (trimmed.contains(":8906")) {
        trimmed.replace(":8906", ":8096")
    } else {
        trimmed
    }
}

object ManagerPrefs {

    private const val PREFS_NAME = "screenx_manager_prefs"
    private const val KEY_TV_CODE = "tv_code"
    private const val KEY_M3U_URL = "m3u_url"
    private const val KEY_EXTRA_M3U_URLS = "extra_m3u_urls"
    private const val KEY_JELLYFIN_HOST = "jellyfin_host"
    private const val KEY_JELLYFIN_USERNAME = "jellyfin_username"
    private const val KEY_JELLYFIN_PASSWORD = "jellyfin_password"

    /**
     * Builds the master key and opens the file anew on each call, and load calls this four times.
     */
    private fun prefs(context: Context) = run {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        try {
            EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // On failure, the preferences file with the same name is cleared and creation is
            // retried once; stored settings are lost, and a second failure propagates to the
            // caller.
            Log.w("ManagerPrefs", "Encrypted prefs unreadable, resetting", e)
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    fun load(context: Context): ManagerFormState {
        val state = ManagerFormState(
            tvCode = "",
            m3uUrl = "",
            extraM3uUrls = emptyList(),
            jellyfinHost = normalizeJellyfinHost(
                prefs(context)
                    .getString(KEY_JELLYFIN_HOST, null)
                    ?.trim()
                    .orEmpty()
                    .ifEmpty { DEFAULT_JELLYFIN_HOST }
            ),
            jellyfinUsername = prefs(context)
                .getString(KEY_JELLYFIN_USERNAME, "")
                .orEmpty(),
            jellyfinPassword = prefs(context)
                .getString(KEY_JELLYFIN_PASSWORD, "")
                .orEmpty(),
            vodByMonthUrl = "",
            extraVodByMonthUrls = emptyList()
        )

        // Runs after the state is built, so the returned values are unaffected, but it blanks the
        // stored TV code and M3U entries.
        prefs(context)
            .edit()
            .putString(KEY_TV_CODE, "")
            .putString(KEY_M3U_URL, "")
            .putString(KEY_EXTRA_M3U_URLS, "")
            .apply()

        return state
    }

    fun save(context: Context, state: ManagerFormState) {
        // The TV code, M3U URL and username are trimmed, while the password is kept as given; the
        // VOD fields are not written.
        prefs(context)
            .edit()
            .putString(KEY_TV_CODE, state.tvCode.trim())
            .putString(KEY_M3U_URL, state.m3uUrl.trim())
            .putString(KEY_EXTRA_M3U_URLS, state.extraM3uUrls.joinToString(EXTRA_URLS_SEPARATOR))
            .putString(KEY_JELLYFIN_HOST, normalizeJellyfinHost(state.jellyfinHost.ifEmpty { DEFAULT_JELLYFIN_HOST }))
            .putString(KEY_JELLYFIN_USERNAME, state.jellyfinUsername.trim())
            .putString(KEY_JELLYFIN_PASSWORD, state.jellyfinPassword)
            .apply()
    }

    fun savePersistentLinks(context: Context, state: ManagerFormState) {
        // load supplies the stored Jellyfin values as the base, and the saved TV code is load's
        // empty one, not state.tvCode.
        val existing = load(context)
        save(
            context,
            existing.copy(
                m3uUrl = state.m3uUrl,
                extraM3uUrls = state.extraM3uUrls,
                jellyfinHost = normalizeJellyfinHost(state.jellyfinHost.ifEmpty { DEFAULT_JELLYFIN_HOST }),
                jellyfinUsername = state.jellyfinUsername,
                jellyfinPassword = state.jellyfinPassword
            )
        )
    }
}
