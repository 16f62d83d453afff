package com.example.screenx.manager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Button labels and field texts of the directory screen.
 */

/** The "← Natrag" back TextButton content. */
val directoryBackLabel: @Composable RowScope.() -> Unit = @Composable { Text("← Natrag") }

/** The search text. */
val directorySearchText: @Composable () -> Unit = @Composable { Text("Pretraži po kodu ili komentaru (npr. \"soba 305\")") }

/** The "Osvježi" TextButton content. */
val directoryRefreshLabel: @Composable RowScope.() -> Unit = @Composable { Text("Osvježi") }

/** The "Dodaj poznati kod" text. */
val directoryAddKnownCodeText: @Composable () -> Unit = @Composable { Text("Dodaj poznati kod") }

/** The example code text. */
val directoryCodeExampleText: @Composable () -> Unit = @Composable { Text("npr. X7R2") }

/** The "Dodaj" Button content. */
val directoryAddLabel: @Composable RowScope.() -> Unit = @Composable { Text("Dodaj") }

/** The "📋 Kopiraj" TextButton content. */
val directoryCopyLabel: @Composable RowScope.() -> Unit = @Composable { Text("📋 Kopiraj", fontSize = 12.sp) }

/** The comment text. */
val directoryCommentText: @Composable () -> Unit = @Composable { Text("Komentar (npr. TV u dnevnoj sobi)") }

/** The "Spremi komentar" TextButton content. */
val directorySaveCommentLabel: @Composable RowScope.() -> Unit = @Composable { Text("Spremi komentar") }

/** The "Prebaci licencu" TextButton content. */
val directoryTransferLicenseLabel: @Composable RowScope.() -> Unit = @Composable { Text("Prebaci licencu") }

/** The new device code text. */
val directoryNewDeviceCodeText: @Composable () -> Unit = @Composable { Text("Kod novog uređaja") }

/** The "Prebaci" Button content. */
val directoryTransferLabel: @Composable RowScope.() -> Unit = @Composable { Text("Prebaci") }

/** The "Odustani" TextButton content. */
val directoryCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Odustani") }
