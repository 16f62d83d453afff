package com.example.screenx.manager.prefs

import android.content.Context
import com.example.screenx.manager.firebase.DirectoryBackupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DirectoryIndexStore {

    private const val PREFS_NAME = "tvx_manager_directory"
    private const val KEY_CODES = "known_codes"

    // Background scope for fire-and-forget cloud sync — lives for the app's process lifetime.
    private val backupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns the full set of locally saved codes. */
    fun getCodes(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_CODES, emptySet()) ?: emptySet()

    /** Persists a code locally and backs it up in the background. */
    fun addCode(context: Context, code: String) {
        // Trimming and uppercasing makes " ab1 " and "AB1" one entry. A code that is blank after
        // trimming is not stored or synced.
        val normalized = code.trim().uppercase()
        if (normalized.isEmpty()) return
        // `+` builds a new set instead of changing the one getStringSet returned, which Android
        // says must not be modified.
        val updated = getCodes(context) + normalized
        prefs(context).edit().putStringSet(KEY_CODES, updated).apply()
        // Fire-and-forget cloud backup.
        val appCtx = context.applicationContext
        // The local write comes first, so the set is updated even if the backup fails.
        // SupervisorJob keeps one failed sync from cancelling the others.
        backupScope.launch {
            DirectoryBackupRepository.syncCode(appCtx, normalized, true)
        }
    }

    fun removeCode(context: Context, code: String) {
        val normalized = code.trim().uppercase()
        val updated = getCodes(context) - normalized
        prefs(context).edit().putStringSet(KEY_CODES, updated).apply()
        val appCtx = context.applicationContext
        backupScope.launch {
            DirectoryBackupRepository.syncCode(appCtx, normalized, false)
        }
    }
}
