package com.example.screenx.manager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Button labels and field texts of the manager screen.
 */

/** "Spremi" TextButton content. */
val managerSaveLabel: @Composable RowScope.() -> Unit = @Composable { Text("Spremi") }

/** "Odustani" TextButton content. */
val managerCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odustani") }

/** "Jellyfin Host" text. */
val managerJellyfinHostText: @Composable () -> Unit = @Composable { Text("Jellyfin Host") }

/** Server URL text. */
val managerServerUrlText: @Composable () -> Unit = @Composable { Text("URL poslužitelja") }

/** "Provjeri ažuriranje" TextButton content. */
val managerCheckUpdateLabel: @Composable RowScope.() -> Unit = @Composable { Text("Provjeri ažuriranje") }

/** Red "✕" TextButton content. */
val managerFirstCrossLabel: @Composable RowScope.() -> Unit = @Composable { Text("✕", color = MaterialTheme.colorScheme.error, fontSize = 18.sp) }

/** "+ Dodaj novu listu" TextButton content. */
val managerAddListLabel: @Composable RowScope.() -> Unit = @Composable { Text("+ Dodaj novu listu", fontWeight = FontWeight.Bold) }

/** Red "✕" TextButton content. */
val managerSecondCrossLabel: @Composable RowScope.() -> Unit = @Composable { Text("✕", color = MaterialTheme.colorScheme.error, fontSize = 18.sp) }

/** "+ Dodaj novu VOD listu" TextButton content. */
val managerAddVodListLabel: @Composable RowScope.() -> Unit = @Composable { Text("+ Dodaj novu VOD listu", fontWeight = FontWeight.Bold) }

/** "Aktivirati licencu?" text. */
val managerActivateLicenseText: @Composable () -> Unit = @Composable { Text("Aktivirati licencu?") }

/** "Aktiviraj" TextButton content. */
val managerActivateLabel: @Composable RowScope.() -> Unit = @Composable { Text("Aktiviraj") }

/** "Odustani" TextButton content. */
val managerCancelActivationLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odustani") }

/** "IMENIK UREĐAJA" OutlinedButton content. */
val managerDirectoryLabel: @Composable RowScope.() -> Unit = @Composable { Text(text = "IMENIK UREĐAJA", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/** Locked Jellyfin host text. */
val managerJellyfinHostLockedText: @Composable () -> Unit = @Composable { Text("Jellyfin Host (zaključano)") }

/** Hint text for changing the URL. */
val managerChangeUrlHintText: @Composable () -> Unit = @Composable { Text("Dodirnite za promjenu URL-a") }

/** "Dostupno ažuriranje" text. */
val managerUpdateAvailableText: @Composable () -> Unit = @Composable { Text("Dostupno ažuriranje") }

/** "Preuzmi" TextButton content. */
val managerDownloadLabel: @Composable RowScope.() -> Unit = @Composable { Text("Preuzmi") }

/** "Odbaci" TextButton content. */
val managerDismissLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odbaci") }
