package com.example.screenx.manager.firebase

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Sends pairing data to a TV through Realtime Database: pairings/{CODE}, the node the TV listens to
 * and the directory reads.
 */
object FirebasePairingSender {

    // Firebase project settings (placeholders, like the database URLs of the repositories).
    private const val API_KEY = "placeholder-api-key"
    private const val APP_ID = "1:000000000000:android:0000000000000000"
    private const val PROJECT_ID = "project-placeholder"
    private const val DATABASE_URL = "https://project-placeholder-default-rtdb.firebasedatabase.example"

    private const val PAIRINGS_PATH = "pairings"
    private const val TIMEOUT_MS = 20_000L

    /** Every field activateTv writes, in the order of the payload. */
    private val PAIRING_FIELDS = listOf(
        "m3u_url",
        "extra_m3u_urls",
        "jellyfin_host",
        "jellyfin_username",
        "jellyfin_password",
        "vod_by_month_url",
        "extra_vod_by_month_urls",
    )
    private const val REMOVE_PLAYLIST_REQUEST = "remove_playlist_request"

    fun hasFirebaseConfig(): Boolean =
        listOf(API_KEY, APP_ID, PROJECT_ID, DATABASE_URL).none { it.isBlank() }

    /** Initialises the default FirebaseApp once, from the settings above. */
    @Synchronized
    fun ensureFirebase(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApiKey(API_KEY)
                    .setApplicationId(APP_ID)
                    .setProjectId(PROJECT_ID)
                    .setDatabaseUrl(DATABASE_URL)
                    .build()
            )
        }
    }

    suspend fun activateTv(context: Context, code: String, payload: TvPairingPayload): Result<Unit> {
        val values = listOf(
            payload.m3uUrl,
            payload.additionalM3uUrls,
            payload.jellyfinHost,
            payload.jellyfinUsername,
            payload.jellyfinPassword,
            payload.vodByMonthUrl,
            payload.additionalVodByMonthUrls,
        )
        return update(context, code, PAIRING_FIELDS.zip(values).toMap() + ("updated_at" to System.currentTimeMillis()))
    }

    /** Briše sve podatke za TV kod i zaključava TV; comment i licensed ostaju za imenik. */
    suspend fun wipeTv(context: Context, code: String): Result<Unit> =
        update(
            context,
            code,
            (PAIRING_FIELDS + REMOVE_PLAYLIST_REQUEST).associateWith { null } +
                ("updated_at" to System.currentTimeMillis())
        )

    /** Jedan zahtjev TV-u da ukloni listu s tim imenom. */
    suspend fun removePlaylist(context: Context, code: String, playlistName: String): Result<Unit> =
        update(
            context,
            code,
            mapOf(
                REMOVE_PLAYLIST_REQUEST to mapOf(
                    "playlist_name" to playlistName.trim(),
                    "requested_at" to System.currentTimeMillis()
                )
            )
        )

    /** One multi-path update of pairings/{CODE}; the code as the directory reads it. */
    private suspend fun update(context: Context, code: String, fields: Map<String, Any?>): Result<Unit> =
        withContext(Dispatchers.IO) {
            val normalized = code.trim().uppercase()
            try {
                withTimeout(TIMEOUT_MS) {
                    ensureFirebase(context)
                    FirebaseDatabase.getInstance(DATABASE_URL).getReference(PAIRINGS_PATH).child(normalized)
                        .updateChildren(fields).await()
                }
                Result.success(Unit)
            } catch (error: Exception) {
                Result.failure(Exception(error.message ?: "Slanje uređaju $normalized nije uspjelo."))
            }
        }
}
