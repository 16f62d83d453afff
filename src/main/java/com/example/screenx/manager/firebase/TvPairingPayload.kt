package com.example.screenx.manager.firebase

/**
 * Podaci za pairing TV-a.
 */
data class TvPairingPayload(
    val m3uUrl: String,
    /** Dodatni M3U URL-ovi (opcionalno). */
    val additionalM3uUrls: List<String> = emptyList(),
    val jellyfinHost: String,
    val jellyfinUsername: String,
    val jellyfinPassword: String,
    /** Opcionalni VoD URL; prazan string ako nije postavljen. */
    val vodByMonthUrl: String = "",
    /** Dodatni VoD URL-ovi (opcionalno). */
    val additionalVodByMonthUrls: List<String> = emptyList(),
)
