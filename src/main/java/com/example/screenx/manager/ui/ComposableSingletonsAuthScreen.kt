package com.example.screenx.manager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Non-capturing composable lambdas used by the auth screen.
 */

/** Lambda #1 in AuthScreen: the "← Natrag" back TextButton content. */
val authBackLabel: @Composable RowScope.() -> Unit = @Composable { Text("← Natrag") }

/** Lambda #2 in AuthScreen: the "Email" text. */
val authEmailText: @Composable () -> Unit = @Composable { Text("Email") }

/** Lambda #3 in AuthScreen: the "Lozinka" text. */
val authPasswordText: @Composable () -> Unit = @Composable { Text("Lozinka") }

/** Lambda #4 in AuthScreen: the "Zaboravljena lozinka?" TextButton content. */
val authForgotPasswordLabel: @Composable RowScope.() -> Unit = @Composable { Text("Zaboravljena lozinka?") }

/** Lambda #5 in AuthScreen: the "☁ Prijavi se" TextButton content. */
val authCloudBackupLabel: @Composable RowScope.() -> Unit = @Composable { Text("☁ Prijavi se za cloud backup imenika") }

/** Lambda #6 in AuthScreen: the "Odjava" TextButton content. */
val authLogoutLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odjava") }
