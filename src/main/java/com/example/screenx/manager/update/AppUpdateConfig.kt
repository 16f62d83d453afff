package com.example.screenx.manager.update

object AppUpdateConfig {
    /** JVM system property that replaces the manifest address (runs on this machine point it at localhost). */
    const val MANIFEST_URL_PROPERTY = "tvx.update.manifestUrl"

    /** Tried in order by AppUpdateRepository. */
    val MANIFEST_URLS: List<String>
        get() = System.getProperty(MANIFEST_URL_PROPERTY)?.let { listOf(it) }
            ?: listOf("https://updates.example/tvx-manager-update.json")
}
