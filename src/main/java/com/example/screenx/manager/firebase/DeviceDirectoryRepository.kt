/*
 * Reads and writes per-device records kept under the pairings node of a Firebase Realtime
 * Database. Each public method switches to the IO dispatcher, gets the database through database()
 * so Firebase is set up first, and bounds the network wait with the same 20-second timeout.
 * getEntry turns one stored node into a DeviceEntry through parseEntry, and listDevices runs
 * getEntry over many codes in parallel. Failures come back as a Result instead of being thrown.
 */
package com.example.screenx.manager.firebase

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object DeviceDirectoryRepository {

    private const val PAIRINGS_PATH = "pairings"
    private const val TIMEOUT_MS = 20_000L

    /**
     * Calls ensureFirebase before getInstance on each use, so callers need no separate setup step.
     */
    private fun database(context: Context): FirebaseDatabase {
        FirebasePairingSender.ensureFirebase(context)
        return FirebaseDatabase.getInstance("https://project-placeholder-default-rtdb.firebasedatabase.example")
    }

    /**
     * Missing fields fall back to defaults: empty strings, licensed false unless stored as true,
     * and updatedAt 0. A code with no stored node still yields an entry.
     */
    private fun parseEntry(code: String, snapshot: DataSnapshot): DeviceEntry {
        return DeviceEntry(
            code = code,
            comment = snapshot.child("comment").getValue(String::class.java).orEmpty(),
            licensed = snapshot.child("licensed").getValue(Boolean::class.java) == true,
            m3uUrl = snapshot.child("m3u_url").getValue(String::class.java).orEmpty(),
            updatedAt = snapshot.child("updated_at").getValue(Long::class.java) ?: 0L
        )
    }

    suspend fun getEntry(context: Context, code: String): Result<DeviceEntry> = withContext(Dispatchers.IO) {
        if (!FirebasePairingSender.hasFirebaseConfig()) {
            return@withContext Result.failure(IllegalStateException("Firebase nije konfiguriran."))
        }
        // Codes are normalized before the lookup, so " ab12 " reads the node AB12.
        val normalized = code.trim().uppercase()
        try {
            val snapshot = withTimeout(TIMEOUT_MS) {
                database(context).getReference(PAIRINGS_PATH).child(normalized).get().await()
            }
            Result.success(parseEntry(normalized, snapshot))
        } catch (error: Exception) {
            Result.failure(Exception(error.message ?: "Učitavanje uređaja $normalized nije uspjelo."))
        }
    }

    suspend fun listDevices(context: Context, codes: Collection<String>): List<DeviceEntry> = withContext(Dispatchers.IO) {
        // Each code is fetched in its own coroutine, then the results are sorted: licensed first,
        // then newest updatedAt, then code. For example, a licensed entry with updatedAt 5 comes
        // before a licensed one with 3, and both come before any unlicensed one. Duplicate codes
        // are fetched and listed once per occurrence.
        codes.map { code ->
            async {
                // A device that cannot be loaded is still listed, with empty defaults.
                getEntry(context, code).getOrNull() ?: DeviceEntry(code = code)
            }
        }.awaitAll().sortedWith(
            compareByDescending<DeviceEntry> { it.licensed }
                .thenByDescending { it.updatedAt }
                .thenBy { it.code }
        )
    }

    /**
     * Writes under the code exactly as given, without the trimming and uppercasing that getEntry
     * applies. Only the comment child changes.
     */
    suspend fun saveComment(context: Context, code: String, comment: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            withTimeout(TIMEOUT_MS) {
                database(context).getReference(PAIRINGS_PATH).child(code).child("comment")
                    .setValue(comment.trim()).await()
            }
            Result.success(Unit)
        } catch (error: Exception) {
            Result.failure(Exception(error.message ?: "Spremanje komentara nije uspjelo."))
        }
    }

    /**
     * Like saveComment, this uses the code as given and changes only the licensed child.
     */
    suspend fun setLicensed(context: Context, code: String, licensed: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            withTimeout(TIMEOUT_MS) {
                database(context).getReference(PAIRINGS_PATH).child(code).child("licensed")
                    .setValue(licensed).await()
            }
            Result.success(Unit)
        } catch (error: Exception) {
            Result.failure(Exception(error.message ?: "Promjena licence nije uspjela."))
        }
    }

    suspend fun transferLicense(context: Context, fromCode: String, toCode: String): Result<Unit> = withContext(Dispatchers.IO) {
        val from = fromCode.trim().uppercase()
        val to = toCode.trim().uppercase()
        // The checks run after normalizing, so a whitespace-only code counts as empty, and "ab"
        // and "AB" count as the same code.
        if (from.isEmpty() || to.isEmpty()) {
            return@withContext Result.failure(IllegalArgumentException("Oba koda su obavezna."))
        }
        if (from == to) {
            return@withContext Result.failure(IllegalArgumentException("Kodovi moraju biti različiti."))
        }
        try {
            withTimeout(TIMEOUT_MS) {
                // Both flags are written in a single multi-path update.
                val root = database(context).reference
                // Because both paths go in one updateChildren call, the database applies them
                // together. Either the source loses the flag and the target gains it, or neither
                // changes. Other fields of both nodes are left as they are.
                root.updateChildren(
                    mapOf(
                        "$PAIRINGS_PATH/$from/licensed" to false,
                        "$PAIRINGS_PATH/$to/licensed" to true
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (error: Exception) {
            Result.failure(Exception(error.message ?: "Prebacivanje licence nije uspjelo."))
        }
    }
}
