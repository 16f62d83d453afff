/*
 * Wraps Firebase Auth email/password operations as suspend calls that run on the IO dispatcher,
 * await the Firebase task under a shared timeout and return a Result instead of throwing. Every
 * operation reaches FirebaseAuth through auth. Caught exceptions become user-facing text via
 * mapAuthError, and timeouts fall to its generic branch.
 */
package com.example.screenx.manager.firebase

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

/**
 * Email/password sign-up, sign-in and password reset through Firebase Auth.
 */
object AuthRepository {

    /**
     * Each awaited Auth call gets this long; past it, withTimeout throws and the surrounding catch
     * turns that into a failed Result.
     */
    private const val TIMEOUT_MS = 20_000L

    private fun auth(context: Context): FirebaseAuth {
        // This runs on every access, not once, so ensureFirebase is called before getInstance on
        // every path, including currentUser and signOut.
        FirebasePairingSender.ensureFirebase(context)
        return FirebaseAuth.getInstance()
    }

    fun currentUser(context: Context): FirebaseUser? = auth(context).currentUser

    fun signOut(context: Context) {
        auth(context).signOut()
    }

    /** Registers a new account. On success it is already signed in. */
    suspend fun signUp(
        context: Context,
        email: String,
        password: String,
    ): Result<FirebaseUser> = withContext(Dispatchers.IO) {
        try {
            val authResult = withTimeout(TIMEOUT_MS) {
                // Only the email is trimmed; the password is passed exactly as typed, so
                // surrounding spaces stay part of it.
                auth(context).createUserWithEmailAndPassword(email.trim(), password).await()
            }
            // A completed task with no user yields this fixed message directly, without passing
            // through mapAuthError.
            val user = authResult.user
                ?: return@withContext Result.failure(IllegalStateException("Registracija nije uspjela."))
            Result.success(user)
        } catch (e: Exception) {
            // The new Exception carries only the mapped text, so callers lose the original type
            // and stack and can read just its message.
            Result.failure(Exception(mapAuthError(e)))
        }
    }

    /** Signs in an existing account. */
    suspend fun signIn(
        context: Context,
        email: String,
        password: String,
    ): Result<FirebaseUser> = withContext(Dispatchers.IO) {
        try {
            val authResult = withTimeout(TIMEOUT_MS) {
                auth(context).signInWithEmailAndPassword(email.trim(), password).await()
            }
            val user = authResult.user
                ?: return@withContext Result.failure(IllegalStateException("Prijava nije uspjela."))
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(Exception(mapAuthError(e)))
        }
    }

    suspend fun sendPasswordReset(
        context: Context,
        email: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            withTimeout(TIMEOUT_MS) {
                // Trimming here matches signUp and signIn, so a reset targets the same address
                // those calls would use.
                auth(context).sendPasswordResetEmail(email.trim()).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception(mapAuthError(e)))
        }
    }

    /** Maps Firebase Auth's raw exceptions to short Croatian sentences. */
    private fun mapAuthError(error: Exception): String = when (error) {
        is FirebaseAuthWeakPasswordException -> "Lozinka je preslaba (minimalno 6 znakova)."
        is FirebaseAuthInvalidCredentialsException -> "Email ili lozinka nisu ispravni."
        is FirebaseAuthUserCollisionException -> "Već postoji račun s tim emailom — probaj se prijaviti."
        is FirebaseAuthInvalidUserException -> "Ne postoji račun s tim emailom."
        else -> error.message ?: "Nešto je pošlo po zlu, pokušaj ponovno."
    }
}
