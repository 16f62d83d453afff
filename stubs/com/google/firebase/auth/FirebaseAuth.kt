// STAND-IN for com.google.firebase:firebase-auth, which no registry here serves: a plain e-mail/password
// sign-in with in-process accounts (one set per FirebaseApp), only the members the app calls. It raises the
// service's exceptions where the service would, and sends no mail. Tasks are real play-services-tasks tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class FirebaseAuthWeakPasswordException(message: String) : FirebaseAuthInvalidCredentialsException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseException(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseException(message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    /** Accounts by lower-case e-mail. */
    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("Password should be at least 6 characters")
        }
        if (accounts.containsKey(email.lowercase())) {
            throw FirebaseAuthUserCollisionException("The email address is already in use by another account.")
        }
        val account = Account(FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email), password)
        accounts[email.lowercase()] = account
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        val account = findAccount(email)
        if (account.password != password) throw FirebaseAuthInvalidCredentialsException("The password is invalid.")
        signIn(account)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = attempt {
        checkEmail(email)
        findAccount(email)
        null
    }

    private fun signIn(account: Account): AuthResult {
        currentUser = account.user
        return AuthResult(account.user)
    }

    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email)) throw FirebaseAuthInvalidCredentialsException("The email address is badly formatted.")
    }

    private fun findAccount(email: String): Account = accounts[email.lowercase()]
        ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.")

    /**
     * Runs the block at once, holding the lock on the accounts map, and returns a task that is
     * already complete, with either the result or the thrown FirebaseException. In the real SDK
     * these tasks finish later, once the server has answered.
     */
    private fun <T> attempt(block: () -> T?): Task<T> = synchronized(accounts) {
        try {
            Tasks.forResult<T>(block())
        } catch (e: FirebaseException) {
            Tasks.forException(e)
        }
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private var app: FirebaseApp? = null
        private var instance = FirebaseAuth()

        /**
         * One instance per default FirebaseApp (a new app starts with no accounts); without a default app
         * this answers with a signed-out instance instead of failing.
         */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val current = try {
                FirebaseApp.getInstance()
            } catch (_: IllegalStateException) {
                return FirebaseAuth()
            }
            return synchronized(this) {
                if (current !== app) instance = FirebaseAuth().also { app = current }
                instance
            }
        }
    }
}
