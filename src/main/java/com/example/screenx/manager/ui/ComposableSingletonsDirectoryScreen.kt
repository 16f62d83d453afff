package com.example.screenx.manager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Non-capturing composable lambdas used by the directory screen.
 */

/** Lambda #1 in DirectoryScreen: the "← Natrag" back TextButton content. */
val directoryBackLabel: @Composable RowScope.() -> Unit = @Composable { Text("← Natrag") }

/** Lambda #2 in DirectoryScreen: the search text. */
val directorySearchText: @Composable () -> Unit = @Composable { Text("Pretraži po kodu ili komentaru (npr. \"soba 305\")") }

/** Lambda #3 in DirectoryScreen: the "Osvježi" TextButton content. */
val directoryRefreshLabel: @Composable RowScope.() -> Unit = @Composable { Text("Osvježi") }

/** Lambda #4 in DirectoryScreen: the "Dodaj poznati kod" text. */
val directoryAddKnownCodeText: @Composable () -> Unit = @Composable { Text("Dodaj poznati kod") }

/** Lambda #5 in DirectoryScreen: the example code text. */
val directoryCodeExampleText: @Composable () -> Unit = @Composable { Text("npr. X7R2") }

/** Lambda #6 in DirectoryScreen: the "Dodaj" Button content. */
val directoryAddLabel: @Composable RowScope.() -> Unit = @Composable { Text("Dodaj") }

/** Lambda #7 in DirectoryScreen: the "📋 Kopiraj" TextButton content. */
val directoryCopyLabel: @Composable RowScope.() -> Unit = @Composable { Text("📋 Kopiraj", fontSize = 12.sp) }

/** Lambda #8 in DirectoryScreen: the comment text. */
val directoryCommentText: @Composable () -> Unit = @Composable { Text("Komentar (npr. TV u dnevnoj sobi)") }

/** Lambda #9 in DirectoryScreen: the "Spremi komentar" TextButton content. */
val directorySaveCommentLabel: @Composable RowScope.() -> Unit = @Composable { Text("Spremi komentar") }

/** Lambda #10 in DirectoryScreen: the "Prebaci licencu" TextButton content. */
val directoryTransferLicenseLabel: @Composable RowScope.() -> Unit = @Composable { Text("Prebaci licencu") }

/** Lambda #11 in DirectoryScreen: the new device code text. */
val directoryNewDeviceCodeText: @Composable () -> Unit = @Composable { Text("Kod novog uređaja") }

/** Lambda #12 in DirectoryScreen: the "Prebaci" Button content. */
val directoryTransferLabel: @Composable RowScope.() -> Unit = @Composable { Text("Prebaci") }

/** Lambda #13 in DirectoryScreen: the "Odustani" TextButton content. */
val directoryCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odustani") }
