/*
 * Immutable snapshot of the manager form's values; every field defaults to empty, so
 * ManagerFormState() is a blank form.
 */
package com.example.screenx.manager.prefs

data class ManagerFormState(
    val tvCode: String = "",
    val m3uUrl: String = "",
    val extraM3uUrls: List<String> = emptyList(),
    val jellyfinHost: String = "",
    val jellyfinUsername: String = "",
    val jellyfinPassword: String = "",
    val vodByMonthUrl: String = "",
    val extraVodByMonthUrls: List<String> = emptyList()
)
