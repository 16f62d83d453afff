package com.example.screenx.manager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels and field texts of the auth screen.
 */

/** The "← Natrag" back TextButton content. */
val authBackLabel: @Composable RowScope.() -> Unit = @Composable { Text("← Natrag") }

/** The "Email" text. */
val authEmailText: @Composable () -> Unit = @Composable { Text("Email") }

/** The "Lozinka" text. */
val authPasswordText: @Composable () -> Unit = @Composable { Text("Lozinka") }

/** The "Zaboravljena lozinka?" TextButton content. */
val authForgotPasswordLabel: @Composable RowScope.() -> Unit = @Composable { Text("Zaboravljena lozinka?") }

/** The "☁ Prijavi se" TextButton content. */
val authCloudBackupLabel: @Composable RowScope.() -> Unit = @Composable { Text("☁ Prijavi se za cloud backup imenika") }

/** The "Odjava" TextButton content. */
val authLogoutLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odjava") }
