/*
 * Shows the single-screen form for pairing a TV and sending it playlist links and Jellyfin logins,
 * plus an in-app update prompt. ManagerScreen holds the form as one ManagerFormState, loaded once
 * from ManagerPrefs; every edit goes through persistForm, which replaces the state and saves it.
 * Network work (activate, remove a list, wipe, update check) is delegated to ManagerViewModel,
 * whose StateFlows drive spinners, disabled buttons and error text. An update the user accepts
 * without install permission is parked in the view model, and a lifecycle observer resumes it on
 * ON_RESUME once permission is granted.
 */
package com.example.screenx.manager.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.screenx.manager.prefs.ManagerFormState
import com.example.screenx.manager.prefs.ManagerPrefs
import com.example.screenx.manager.update.AppUpdateInfo
import com.example.screenx.manager.update.AppUpdateInstaller
import kotlinx.coroutines.launch

/**
 * Root composable. The form lives in a local MutableState rather than in the view model, so every
 * field callback must pass through persistForm to keep the screen and ManagerPrefs in step. The
 * view model only receives a form snapshot (state.value) when an action button is pressed.
 */
@Composable
fun ManagerScreen(
    viewModel: ManagerViewModel = viewModel(),
    onOpenDirectory: () -> Unit = {}
) {
    // Captured by the field callbacks, the prefs calls and the update install calls below, so all
    // of them share the same context.
    val context = LocalContext.current
    // Remembered so the same host survives recomposition; the error effect below shows its
    // snackbars on it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Loaded once when the screen enters composition, because remember has no keys. Later changes
    // to prefs made elsewhere are not picked up until the screen is recreated.
    val state = remember { mutableStateOf(ManagerPrefs.load(context)) }
    // Controls only the Jellyfin host edit dialog; the license dialog has its own flag.
    var showDialog by remember { mutableStateOf(false) }
    // Draft text for the host dialog, kept apart from the form so Cancel discards it. It is reset
    // from the saved host each time the locked field is tapped.
    var dialogText by remember { mutableStateOf(state.value.jellyfinHost) }

    // Collected separately so each button can show its own spinner, while busy combines the two to
    // disable the activate, remove and wipe buttons together.
    val isSending by viewModel.isSending.collectAsState()
    val isWiping by viewModel.isWiping.collectAsState()
    val busy = isSending || isWiping
    // Null means no error; a non-null value feeds both the snackbar effect and the inline error
    // text further down.
    val errorMessage by viewModel.errorMessage.collectAsState()

    // Update check state.
    val updateChecking by viewModel.updateChecking.collectAsState()
    // Non-null while an update offer should be shown; the dialog below is drawn whenever it holds
    // a value.
    val pendingUpdate by viewModel.pendingUpdate.collectAsState()
    // Holds the update that was accepted while install permission was missing, so it can be
    // resumed after the settings round trip.
    val awaitingInstallUpdate by viewModel.awaitingInstallPermissionUpdate.collectAsState()

    // Tied to this composition, so downloads launched from it are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // One-shot update check at launch.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs when the screen first enters composition and not again on
        // recomposition; the header button makes the same call on demand.
        viewModel.checkForUpdate(11)
    }

    // Offer the pending update, if there is one.
    pendingUpdate?.let { info ->
        UpdateAvailableDialog(
            updateInfo = info,
            onConfirmDownload = {
                viewModel.dismissUpdate()
                if (AppUpdateInstaller.canInstallPackages(context)) {
                    // info is the lambda's own parameter, so it stays usable after dismissUpdate
                    // has been called on the line before.
                    scope.launch { downloadAndInstallUpdate(context, info) }
                } else {
                    // Install permission isn't granted yet — send the user to the
                    // system setting; the install resumes on return (ON_RESUME below).
                    viewModel.markAwaitingInstallPermission(info)
                    // markAwaitingInstallPermission runs before the settings screen opens, so the
                    // value is already stored when the app resumes and the observer checks it.
                    AppUpdateInstaller.openUnknownSourcesSettings(context)
                }
            },
            onDismiss = { viewModel.dismissUpdate() }
        )
    }

    // Back from the unknown-sources settings: if the permission is now granted,
    // resume the install that was waiting for it.
    val currentAwaiting by rememberUpdatedState(awaitingInstallUpdate)
    // The observer is created once per lifecycle owner, so it reads the awaited update through
    // currentAwaiting (rememberUpdatedState) instead of a value captured at creation.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: if it changes, the old observer is removed in onDispose and a new one is
    // registered, so one owner never gets two observers from this effect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Copied to a local val so the null check and the launch both use the same value.
                val awaiting = currentAwaiting
                // Both conditions are needed: a resume with nothing awaited does nothing, and a
                // resume while permission is still denied keeps the update parked for the next
                // resume.
                if (awaiting != null && AppUpdateInstaller.canInstallPackages(context)) {
                    // Cleared before launching, so the parked update is consumed by this resume
                    // and is not meant to be started again by a later one.
                    viewModel.clearAwaitingInstallPermission()
                    // Launched in the composition scope because the observer callback itself is
                    // not a coroutine.
                    scope.launch { downloadAndInstallUpdateFromObserver(context, awaiting) }
                }
            }
        }
        // Registered here and removed in onDispose, so the observer never outlives the screen.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Auto-persist links and logins as the user types.
    LaunchedEffect(
        state.value.m3uUrl,
        state.value.extraM3uUrls,
        state.value.jellyfinHost,
        state.value.jellyfinUsername,
        state.value.jellyfinPassword
    ) {
        // Re-runs whenever one of the five keyed fields changes, and once on first composition.
        // Only these links and Jellyfin logins are keyed; tvCode and the VOD URLs are not,
        // although persistForm still saves the full form on every edit.
        ManagerPrefs.savePersistentLinks(context, state.value)
    }

    // Keyed on the message, so a new message cancels a snackbar still showing and shows the new
    // one. The same message emitted twice in a row does not show again, since the key is
    // unchanged.
    LaunchedEffect(errorMessage) {
        // Null (no error) shows nothing.
        errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    // Jellyfin host edit dialog
    if (showDialog) {
        // The host is trimmed only on OK, so "  host  " is saved as "host". Cancel or an outside
        // tap just closes the dialog and leaves the saved host unchanged.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val trimmed = dialogText.trim()
                    persistForm(context, state, state.value.copy(jellyfinHost = trimmed))
                    showDialog = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel") }
            },
            title = { },
            text = {
                OutlinedTextField(
                    value = dialogText,
                    onValueChange = { dialogText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Jellyfin Host") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true
                )
            }
        )
    }

    // The Scaffold's padding is applied first, so the scrolling column never lies under the
    // snackbar host area.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header row: the title block takes the spare width via weight, and the update control
            // sits at the end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Title, subtitle and build label are fixed strings and are not read from the
                    // view model.
                    Text(
                        "tvX Manager",
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Univerzalni upravljač za Android TV i Samsung Tizen TV",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Text(
                        "v1.7 (11)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // While a check is running the button is replaced by a spinner, so a second check
                // cannot be started from here until updateChecking is false again.
                if (updateChecking) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    // Manual check that calls the view model the same way as the launch-time
                    // check.
                    TextButton(onClick = { viewModel.checkForUpdate(11) }) {
                        Text("Provjeri update")
                    }
                }
            }

            // Adds to the column's 12 dp spacing to give the header a little more room.
            Spacer(Modifier.height(4.dp))

            // TV kod (s ekrana TV-a)
            ManagerField(
                value = state.value.tvCode,
                onValueChange = {
                    persistForm(context, state, state.value.copy(tvCode = it.uppercase()))
                },
                label = "TV kod s ekrana",
                placeholder = "npr. X7R2",
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next
                )
            )

            // Primary IPTV M3U URL
            ManagerField(
                value = state.value.m3uUrl,
                onValueChange = { persistForm(context, state, state.value.copy(m3uUrl = it)) },
                label = "IPTV M3U URL",
                placeholder = "https://...",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next
                )
            )

            // Additional M3U URLs
            state.value.extraM3uUrls.forEachIndexed { index, url ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the field all the row width left over after the remove
                    // button.
                    Box(Modifier.weight(1f)) {
                        // Label numbering starts at #2 because the primary URL above counts as #1:
                        // index 0 shows "IPTV M3U URL #2". The list is copied, changed at index
                        // and saved as a new list, so state.value gets a fresh object each time.
                        ManagerField(
                            value = url,
                            onValueChange = {
                                val list = state.value.extraM3uUrls.toMutableList()
                                list[index] = it
                                persistForm(context, state, state.value.copy(extraM3uUrls = list))
                            },
                            label = "IPTV M3U URL #${index + 2}",
                            placeholder = "https://...",
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Uri,
                                imeAction = ImeAction.Next
                            )
                        )
                    }
                    // removeAt shifts the later entries down one place, and the next recomposition
                    // relabels them. Rows have no keys, so fields are matched by position.
                    TextButton(onClick = {
                        val list = state.value.extraM3uUrls.toMutableList()
                        list.removeAt(index)
                        persistForm(context, state, state.value.copy(extraM3uUrls = list))
                    }) { Text("Ukloni") }
                }
            }
            // Appending an empty string adds a new blank field at once; blank entries are saved as
            // they are.
            TextButton(onClick = {
                persistForm(
                    context,
                    state,
                    state.value.copy(extraM3uUrls = state.value.extraM3uUrls + "")
                )
            }) { Text("+ Dodaj još jednu M3U listu") }

            // Primary Videoteka-IPTV VOD URL
            ManagerField(
                value = state.value.vodByMonthUrl,
                onValueChange = {
                    persistForm(context, state, state.value.copy(vodByMonthUrl = it))
                },
                label = "Videoteka-IPTV URL (VOD lista, opcionalno)",
                placeholder = "https://...",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next
                )
            )

            // Additional VOD URLs
            state.value.extraVodByMonthUrls.forEachIndexed { index, url ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same layout as the extra M3U rows: the field fills the width left by the
                    // remove button.
                    Box(Modifier.weight(1f)) {
                        // Works like the extra M3U fields, but edits extraVodByMonthUrls; index 0
                        // shows "Videoteka-IPTV URL #2".
                        ManagerField(
                            value = url,
                            onValueChange = {
                                val list = state.value.extraVodByMonthUrls.toMutableList()
                                list[index] = it
                                persistForm(
                                    context,
                                    state,
                                    state.value.copy(extraVodByMonthUrls = list)
                                )
                            },
                            label = "Videoteka-IPTV URL #${index + 2}",
                            placeholder = "https://...",
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Uri,
                                imeAction = ImeAction.Next
                            )
                        )
                    }
                    // Removes this VOD entry and saves; the later entries move up one index and
                    // take the next labels.
                    TextButton(onClick = {
                        val list = state.value.extraVodByMonthUrls.toMutableList()
                        list.removeAt(index)
                        persistForm(
                            context,
                            state,
                            state.value.copy(extraVodByMonthUrls = list)
                        )
                    }) { Text("Ukloni") }
                }
            }
            // Adds an empty VOD entry that appears as a new blank field.
            TextButton(onClick = {
                persistForm(
                    context,
                    state,
                    state.value.copy(extraVodByMonthUrls = state.value.extraVodByMonthUrls + "")
                )
            }) { Text("+ Dodaj još jednu Videoteka-IPTV listu") }

            // Jellyfin Host (locked — tap to edit)
            LockedJellyfinHostField(
                host = state.value.jellyfinHost,
                onClick = {
                    dialogText = state.value.jellyfinHost
                    showDialog = true
                }
            )

            // Like the other text fields, each keystroke writes the full form through persistForm.
            ManagerField(
                value = state.value.jellyfinUsername,
                onValueChange = { persistForm(context, state, state.value.copy(jellyfinUsername = it)) },
                label = "Jellyfin Username",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )

            // Masked on screen by ManagerField's password transformation; the stored value is the
            // plain text.
            ManagerField(
                value = state.value.jellyfinPassword,
                onValueChange = { persistForm(context, state, state.value.copy(jellyfinPassword = it)) },
                label = "Jellyfin Password",
                isPassword = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                )
            )

            // Shown inline as well as in the snackbar, so the message stays visible after the
            // snackbar goes away.
            if (errorMessage != null) {
                // The elvis fallback is needed because errorMessage is a delegated property and
                // Kotlin cannot smart-cast it after the null check.
                Text(
                    errorMessage ?: "",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp
                )
            }

            Spacer(Modifier.height(8.dp))

            // Sends the current form snapshot. The callback writes state.value directly, not
            // through persistForm, so it only replaces tvCode on screen with the code the view
            // model reports.
            Button(
                onClick = {
                    viewModel.activateTv(state.value) { savedCode ->
                        state.value = state.value.copy(tvCode = savedCode)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                // The spinner takes the place of the label only while sending; during a wipe the
                // button is disabled but keeps its text.
                if (isSending) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(24.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "AKTIVIRAJ UREĐAJ",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )

                }
            }

            // ── Delete a playlist from the TV ────────────────────────────────
            // The user names the list as the TV shows it. The name field is
            // one-shot: it is cleared after sending and never persisted.
            val isRemovingPlaylist by viewModel.isRemovingPlaylist.collectAsState()
            // Plain remembered state, never passed to persistForm, so the name is kept out of
            // ManagerPrefs.
            var removeName by remember { mutableStateOf("") }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The name field takes the row width left over beside the fixed-height button.
                Box(Modifier.weight(1f)) {
                    // The text is sent as typed, with no trimming or case change.
                    ManagerField(
                        value = removeName,
                        onValueChange = { removeName = it },
                        label = "Naziv liste za brisanje",
                        placeholder = "npr. List 2",
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                    )
                }
                // Uses the tvCode from the current form. The name is cleared right after the call
                // returns, whatever the outcome. isRemovingPlaylist is not part of busy, so
                // activate and wipe stay enabled while a removal runs.
                OutlinedButton(
                    onClick = {
                        viewModel.removePlaylistFromTv(state.value.tvCode, removeName)
                        removeName = ""
                    },
                    modifier = Modifier.height(56.dp),
                    enabled = !busy && !isRemovingPlaylist,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.error),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // The spinner replaces the button label while the removal is in progress.
                    if (isRemovingPlaylist) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(20.dp),
                            color = MaterialTheme.colorScheme.error,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Obriši listu", fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Help text: tells the user where the TV shows list names and which TV screen must be
            // open for the request to arrive at once.
            Text(
                "Naziv liste vidiš na samom TV-u, u Postavke → IPTV Playliste " +
                    "(npr. \"List 1\", \"List 2\"). TV mora imati otvoren ekran " +
                    "Postavke → Uparivanje da odmah primi zahtjev.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // ── Wipe ────────────────────────────────────────────────────────
            OutlinedButton(
                onClick = { viewModel.wipeTvFromTv(state.value.tvCode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(2.dp, MaterialTheme.colorScheme.error),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
            ) {
                // The spinner only shows during a wipe; while sending, the button is disabled but
                // keeps its label.
                if (isWiping) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(24.dp),
                        color = MaterialTheme.colorScheme.error,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The wipe uses only the current tvCode from the form; the other fields are
                    // not sent.
                    Text("OBRIŠI SVE I ZAKLJUČAJ TV", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Fixed help text; the screen itself does not clear any fields here.
            Text(
                "Jellyfin podaci ostaju spremljeni. TV kod i M3U URL se brišu pri svakom pokretanju.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // ── License activation (switched off) ───────────────────────────
            if (false) {
                var licenseCode by remember { mutableStateOf("") }
                var showLicenseConfirm by remember { mutableStateOf(false) }
                val isActivatingLicense by viewModel.isActivatingLicense.collectAsState()

                if (showLicenseConfirm) {
                    AlertDialog(
                        onDismissRequest = { showLicenseConfirm = false },
                        title = { Text("Aktivirati licencu?") },
                        text = {
                            Text(
                                "Ovo TRAJNO otključava puni pristup za uređaj s kodom \"$licenseCode\" " +
                                    "— koristi se samo za plaćene korisnike nakon isteka probne verzije, " +
                                    "nikad za obično dodavanje liste."
                            )
                        },
                        confirmButton = {
                            TextButton(onClick = {
                                showLicenseConfirm = false
                                viewModel.activateLicenseByCode(licenseCode)
                            }) { Text("Aktiviraj") }
                        },
                        dismissButton = {
                            TextButton(onClick = { showLicenseConfirm = false }) { Text("Odustani") }
                        }
                    )
                }

                ManagerField(
                    value = licenseCode,
                    onValueChange = { licenseCode = it.uppercase() },
                    label = "Kod uređaja za licencu",
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done
                    )
                )

                Button(
                    onClick = { showLicenseConfirm = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    enabled = !isActivatingLicense,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) {
                    if (isActivatingLicense) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(24.dp),
                            color = MaterialTheme.colorScheme.onError,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "AKTIVIRAJ LICENCU",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Space between the action buttons and the navigation button.
            Spacer(Modifier.height(8.dp))

            // Calls straight through to the caller's callback, whose default is a no-op, and is
            // never disabled by busy.
            OutlinedButton(
                onClick = onOpenDirectory,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Openall direktorij")
            }
        }
    }
}

/**
 * The single write path for form edits: it replaces the in-memory state first, so the UI
 * recomposes with newForm, and then saves the whole form, not just the field that changed.
 */
private fun persistForm(
    context: Context,
    state: MutableState<ManagerFormState>,
    newForm: ManagerFormState
) {
    state.value = newForm
    ManagerPrefs.save(context, newForm)
}

/**
 * Shared single-line field, full width. An empty placeholder still renders an empty Text, and
 * isPassword switches on masking without changing the stored value.
 */
@Composable
private fun ManagerField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    // keyboardActions is left at Default, so ImeAction.Next and Done act as the system default,
    // with no custom handler.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions.Default,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            focusedLabelColor = MaterialTheme.colorScheme.primary,
            cursorColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.surfaceVariant
        )
    )
}

/**
 * Read-only display of the host. enabled = false keeps it from taking focus or typing, so taps go
 * to the clickable modifier, which opens the edit dialog. The disabled colors are overridden so
 * the field keeps a normal, readable look.
 */
@Composable
private fun LockedJellyfinHostField(host: String, onClick: () -> Unit) {
    // onValueChange is empty since the field can never be edited in place.
    OutlinedTextField(
        value = host,
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        enabled = false,
        readOnly = true,
        label = { Text("Jellyfin Host") },
        supportingText = { Text("Dodirni za izmjenu") },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledBorderColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
        )
    )
}

/**
 * Stateless prompt: it only reports the user's choice. Both "Kasnije" and a tap outside the dialog
 * go to onDismiss.
 */
@Composable
private fun UpdateAvailableDialog(
    updateInfo: AppUpdateInfo,
    onConfirmDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dostupno ažuriranje") },
        text = {
            Column {
                // versionName is shown as received, with no formatting.
                Text("Nova verzija ${updateInfo.versionName} je dostupna.")
                // Release notes are skipped when blank, so an empty or whitespace-only value adds
                // no empty gap.
                if (updateInfo.releaseNotes.isNotBlank()) {
                    Text(
                        updateInfo.releaseNotes,
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // The question under the notes matches the confirm button, which starts the
                // download path in onConfirmDownload.
                Text(
                    "Preuzeti i instalirati sada?",
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirmDownload) { Text("Preuzmi") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Kasnije") }
        }
    )
}
