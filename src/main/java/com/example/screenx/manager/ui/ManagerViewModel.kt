/*
 * Holds the state behind the manager screen and turns its actions into validated remote requests.
 * Each action checks its own busy flag, validates its input and reports problems through the
 * shared errorMessage flow. It then sets the flag and launches a coroutine in viewModelScope that
 * calls FirebasePairingSender, DeviceDirectoryRepository or AppUpdateRepository. The flag is
 * cleared and the Result is folded into a Toast or an error message. A successful pairing is also
 * persisted via ManagerPrefs and DirectoryIndexStore. The update flows only hold AppUpdateInfo
 * values; the UI sets and clears them through the small mutator methods at the end.
 */
package com.example.screenx.manager.ui

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.screenx.manager.firebase.DeviceDirectoryRepository
import com.example.screenx.manager.firebase.FirebasePairingSender
import com.example.screenx.manager.firebase.TvPairingPayload
import com.example.screenx.manager.prefs.DirectoryIndexStore
import com.example.screenx.manager.prefs.ManagerFormState
import com.example.screenx.manager.prefs.ManagerPrefs
import com.example.screenx.manager.update.AppUpdateCheckResult
import com.example.screenx.manager.update.AppUpdateInfo
import com.example.screenx.manager.update.AppUpdateRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ManagerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A getter, so each use fetches the application context instead of keeping an Activity or view
     * context alive past this ViewModel.
     */
    private val appContext: Context get() = getApplication<Application>().applicationContext

    /**
     * True while a pairing request is in flight; activateTv, wipeTvFromTv and removePlaylistFromTv
     * all return early while it is set.
     */
    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _isWiping = MutableStateFlow(false)
    val isWiping: StateFlow<Boolean> = _isWiping.asStateFlow()

    /**
     * One error slot shared by every action. Each action clears it when it starts and again on
     * success, so only the latest failure stays visible.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Brisanje jedne liste po imenu (za brisanje svega postoji zaseban **Wipe**). */
    private val _isRemovingPlaylist = MutableStateFlow(false)
    val isRemovingPlaylist: StateFlow<Boolean> = _isRemovingPlaylist.asStateFlow()

    /** Aktivacija licence po kratkom kodu. */
    private val _isActivatingLicense = MutableStateFlow(false)
    val isActivatingLicense: StateFlow<Boolean> = _isActivatingLicense.asStateFlow()

    fun activateTv(form: ManagerFormState, onTvCodeSaved: (String) -> Unit) {
        // Pairing and wiping are mutually exclusive, so a second tap during either request is
        // ignored.
        if (_isSending.value || _isWiping.value) return
        val code = form.tvCode.trim()
        val url = form.m3uUrl.trim()
        // Blank extra rows are dropped before validation and before sending, so an empty field in
        // the form never reaches the payload.
        val extraUrlsClean = form.extraM3uUrls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Bad URLs are found up front but reported in a fixed order below, so the earlier checks
        // take precedence.
        val firstBadExtra = extraUrlsClean.firstOrNull { u ->
            !u.startsWith("http://") && !u.startsWith("https://")
        }
        val jellyfinHost = form.jellyfinHost.trim()
        val jellyfinUsername = form.jellyfinUsername.trim()
        val jellyfinPassword = form.jellyfinPassword
        // Jellyfin je opcionalan, ali ako je upisano bilo koje polje, trebaju sva tri
        val anyJellyfin = jellyfinHost.isNotEmpty() || jellyfinUsername.isNotEmpty() ||
            jellyfinPassword.isNotEmpty()
        val jellyfinComplete = jellyfinHost.isNotEmpty() && jellyfinUsername.isNotEmpty() &&
            jellyfinPassword.isNotEmpty()
        val vodUrl = form.vodByMonthUrl.trim()
        val extraVodClean = form.extraVodByMonthUrls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // The main VOD URL is checked only if non-empty (takeIf yields null for ""). It is merged
        // with the extras so that one scheme check covers all of them.
        val firstBadVod = (listOfNotNull(vodUrl.takeIf { it.isNotEmpty() }) + extraVodClean).firstOrNull { u ->
            !u.startsWith("http://") && !u.startsWith("https://")
        }
        // Checks run in order: code length, main M3U scheme, extra M3U schemes, Jellyfin
        // completeness, VOD schemes, at least one source. The first failing check sets the message
        // and stops.
        if (code.length < 4) {
            _errorMessage.value = "Unesite TV kod s ekrana (min. 4 znaka)."
            return
        }
        val anyUrl = url.isNotEmpty()
        if (anyUrl && !url.startsWith("http://") && !url.startsWith("https://")) {
            _errorMessage.value = "M3U URL mora počinjati s http:// ili https://"
            return
        }
        if (firstBadExtra != null) {
            _errorMessage.value =
                "Svaki dodatni M3U URL mora počinjati s http:// ili https://"
            return
        }
        if (anyJellyfin && !jellyfinComplete) {
            _errorMessage.value =
                "Za Jellyfin račun unesite host, korisničko ime i lozinku (sva tri polja)."
            return
        }
        if (firstBadVod != null) {
            _errorMessage.value = "Svaki VOD URL mora počinjati s http:// ili https://"
            return
        }
        // An empty main M3U URL is allowed only when another source exists. Extra M3U URLs alone
        // do not count, so extras with a blank main URL and nothing else still fail here.
        if (!anyUrl && !jellyfinComplete && vodUrl.isEmpty() && extraVodClean.isEmpty()) {
            _errorMessage.value = "Unesite barem jedno: M3U listu, Jellyfin račun ili VOD listu."
            return
        }

        _errorMessage.value = null
        // Set synchronously before launching, so a repeated call hits the guard at the top instead
        // of starting a parallel request.
        _isSending.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // Failures come back either as a returned Result.failure or as a thrown exception. The
            // catch wraps thrown ones into the same shape, falling back to a fixed message when
            // the exception has none.
            val result: Result<Unit> = try {
                FirebasePairingSender.activateTv(
                    appContext,
                    code,
                    TvPairingPayload(
                        url,
                        extraUrlsClean,
                        jellyfinHost,
                        jellyfinUsername,
                        jellyfinPassword,
                        vodUrl,
                        extraVodClean,
                    ),
                )
            } catch (e: Exception) {
                Result.failure(Exception(e.message ?: "Slanje u Firebase nije uspjelo."))
            }
            // State updates, the Toast and the caller's callback are moved to the main thread.
            // Toast needs a Looper thread, and the callback may touch UI.
            withContext(Dispatchers.Main) {
                _isSending.value = false
                result.fold(
                    onSuccess = {
                        ManagerPrefs.save(appContext, form.copy(tvCode = code))
                        DirectoryIndexStore.addCode(appContext, code)
                        onTvCodeSaved(code)
                        Toast.makeText(appContext, "Uspješno poslano!", Toast.LENGTH_LONG).show()
                        _errorMessage.value = null
                    },
                    onFailure = { e ->
                        _errorMessage.value = e.message ?: "Slanje nije uspjelo."
                    },
                )
            }
        }
    }

    /** Briše sve podatke za zadani TV kod i zaključava TV. */
    fun wipeTvFromTv(tvCode: String) {
        // Same mutual exclusion as activateTv; the code goes through the same trim and length
        // rule.
        if (_isSending.value || _isWiping.value) return
        val code = tvCode.trim()
        if (code.length < 4) {
            _errorMessage.value = "Unesite TV kod s ekrana (min. 4 znaka)."
            return
        }
        _errorMessage.value = null
        _isWiping.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val result: Result<Unit> = try {
                FirebasePairingSender.wipeTv(appContext, code)
            } catch (e: Exception) {
                Result.failure(
                    Exception(e.message ?: "Brisanje iz Firebasea nije uspjelo."),
                )
            }
            withContext(Dispatchers.Main) {
                // The flag is cleared before folding, so the UI is unblocked whether the wipe
                // succeeded or failed.
                _isWiping.value = false
                result.fold(
                    onSuccess = {
                        Toast.makeText(
                            appContext,
                            "Sve obrisano, TV je zaključan!",
                            Toast.LENGTH_LONG,
                        ).show()
                        _errorMessage.value = null
                    },
                    onFailure = { e ->
                        _errorMessage.value = e.message ?: "Brisanje nije uspjelo."
                    },
                )
            }
        }
    }

    /** Šalje jedan zahtjev da ta točno jedna M3U lista bude uklonjena. */
    fun removePlaylistFromTv(tvCode: String, playlistName: String) {
        // This action also blocks on its own flag, but activateTv and wipeTvFromTv do not check
        // it.
        if (_isSending.value || _isWiping.value || _isRemovingPlaylist.value) return
        val code = tvCode.trim()
        if (code.length < 4) {
            _errorMessage.value = "Unesite TV kod s ekrana (min. 4 znaka)."
            return
        }
        // A name made only of spaces is rejected; the Toast shows the trimmed name.
        if (playlistName.trim().isEmpty()) {
            _errorMessage.value = "Unesite naziv liste za brisanje (npr. \"List 2\")."
            return
        }
        _errorMessage.value = null
        _isRemovingPlaylist.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val result: Result<Unit> = try {
                FirebasePairingSender.removePlaylist(appContext, code, playlistName)
            } catch (e: Exception) {
                Result.failure(Exception(e.message ?: "Slanje u Firebase nije uspjelo."))
            }
            withContext(Dispatchers.Main) {
                // Mirrors the other actions: clear the busy flag first, then report through Toast
                // or errorMessage.
                _isRemovingPlaylist.value = false
                result.fold(
                    onSuccess = {
                        Toast.makeText(
                            appContext,
                            "Zahtjev za brisanje liste \"${playlistName.trim()}\" poslan.",
                            Toast.LENGTH_LONG,
                        ).show()
                        _errorMessage.value = null
                    },
                    onFailure = { e ->
                        _errorMessage.value = e.message ?: "Brisanje nije uspjelo."
                    },
                )
            }
        }
    }

    /**
     * Ručna aktivacija licence: kod se označi kao licenciran preko [DeviceDirectoryRepository]
     * i doda u lokalni indeks kodova.
     */
    fun activateLicenseByCode(code: String) {
        if (_isActivatingLicense.value) return
        // Normalised with Locale.ROOT so that, for example, " ab12 " becomes "AB12" regardless of
        // device language. The same uppercase form goes both to the repository and to the local
        // index.
        val codeUpper = code.trim().uppercase(Locale.ROOT)
        if (codeUpper.length < 4) {
            _errorMessage.value = "Unesite kod za aktivaciju s ekrana (min. 4 znaka)."
            return
        }
        _errorMessage.value = null
        _isActivatingLicense.value = true
        // No dispatcher is given, so this runs on viewModelScope's main dispatcher. The flag and
        // Toast can be updated directly, without withContext.
        viewModelScope.launch {
            val result = DeviceDirectoryRepository.setLicensed(appContext, codeUpper, true)
            // Cleared before folding so that both outcomes re-enable activation.
            _isActivatingLicense.value = false
            result.fold(
                onSuccess = {
                    DirectoryIndexStore.addCode(appContext, codeUpper)
                    Toast.makeText(
                        appContext,
                        "Licenca aktivirana za $codeUpper.",
                        Toast.LENGTH_LONG,
                    ).show()
                    _errorMessage.value = null
                },
                onFailure = { e ->
                    _errorMessage.value = e.message ?: "Aktivacija licence nije uspjela."
                },
            )
        }
    }

    private val _updateChecking = MutableStateFlow(false)
    val updateChecking: StateFlow<Boolean> = _updateChecking.asStateFlow()

    private val _pendingUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val pendingUpdate: StateFlow<AppUpdateInfo?> = _pendingUpdate.asStateFlow()

    /** Korisnik je tapnuo update dok nije bilo dopuštenja "instaliraj nepoznate aplikacije". */
    private val _awaitingInstallPermissionUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val awaitingInstallPermissionUpdate: StateFlow<AppUpdateInfo?> =
        _awaitingInstallPermissionUpdate.asStateFlow()

    /** Provjerava postoji li novija verzija aplikacije. */
    fun checkForUpdate(currentVersionCode: Int) {
        // Only one update check runs at a time; each branch of the when below resets the flag.
        if (_updateChecking.value) return
        _updateChecking.value = true
        viewModelScope.launch {
            // Only UpdateAvailable stores a result. UpToDate changes nothing else, and Error
            // reuses the shared errorMessage slot.
            when (val result = AppUpdateRepository.checkForUpdate(currentVersionCode)) {
                is AppUpdateCheckResult.UpdateAvailable -> {
                    _updateChecking.value = false
                    _pendingUpdate.value = result.info
                }
                is AppUpdateCheckResult.UpToDate -> {
                    _updateChecking.value = false
                }
                is AppUpdateCheckResult.Error -> {
                    _updateChecking.value = false
                    _errorMessage.value = result.message
                }
            }
        }
    }

    fun dismissUpdate() {
        // Clears the offered update, which also clears any dialog bound to pendingUpdate.
        _pendingUpdate.value = null
    }

    fun markAwaitingInstallPermission(info: AppUpdateInfo) {
        // Remembers which update to resume once the user has granted the install-unknown-apps
        // permission; clearAwaitingInstallPermission drops it.
        _awaitingInstallPermissionUpdate.value = info
    }

    fun clearAwaitingInstallPermission() {
        _awaitingInstallPermissionUpdate.value = null
    }
}
