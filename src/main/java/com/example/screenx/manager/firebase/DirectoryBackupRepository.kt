package com.example.screenx.manager.firebase

import android.content.Context
import com.example.screenx.manager.prefs.DirectoryIndexStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Firebase Realtime Database: sadržaj admin_directory za trenutni Firebase Auth UID.
 *
 * Ruta: admin_directory/{uid}/codes/{code} = true (uklonjeni kod se briše postavljanjem na null)
 */
object DirectoryBackupRepository {

    private const val ROOT_PATH = "admin_directory"
    private const val TIMEOUT_MS = 20_000L

    fun database(context: Context): FirebaseDatabase {
        FirebasePairingSender.ensureFirebase(context)
        return FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.europe-west1.firebasedatabase.app")
    }

    fun currentUid(): String? = FirebaseAuth.getInstance().currentUser?.uid

    /** Upisuje (present = true) ili briše jedan kod u backupu. */
    suspend fun syncCode(context: Context, code: String, present: Boolean) {
        val uid = currentUid() ?: return
        try {
            withTimeout(TIMEOUT_MS) {
                // Setting the value to null deletes the code's node in Realtime Database instead
                // of storing false.
                database(context).getReference(ROOT_PATH).child(uid).child("codes").child(code)
                    .setValue(if (present) true else null)
                    .await()
            }
        } catch (_: Exception) {
            /* Greška se ignorira; lokalni indeks ostaje nepromijenjen. */
        }
    }

    /** Učitava sve kodove iz Firebasea u [DirectoryIndexStore] (merge sa postojećim lokalnim). */
    suspend fun restoreIntoLocalIndex(context: Context): Result<Int> = withContext(Dispatchers.IO) {
        val uid = currentUid()
            ?: return@withContext Result.failure(IllegalStateException("Nisi prijavljen."))
        try {
            // On timeout, withTimeout throws TimeoutCancellationException, an Exception subtype,
            // so it becomes a failure Result below.
            val snap = withTimeout(TIMEOUT_MS) {
                database(context).getReference(ROOT_PATH).child(uid).child("codes").get().await()
            }
            var n = 0
            for (child in snap.children) {
                // Only the keys are used as codes; stored values are ignored.
                val code = child.key ?: continue
                DirectoryIndexStore.addCode(context, code)
                // Counts every remote key handed to addCode, including ones already present
                // locally.
                n++
            }
            Result.success(n)
        } catch (e: Exception) {
            // Only the message survives; the original exception type and cause are dropped.
            Result.failure(Exception(e.message ?: "Vraćanje backupa nije uspjelo."))
        }
    }
}
