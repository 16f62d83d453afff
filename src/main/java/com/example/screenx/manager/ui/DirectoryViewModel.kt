/*
 * Holds the device directory screen state as read-only StateFlows: the entry list, a loading flag,
 * and error and status messages. refresh reads the locally stored codes from DirectoryIndexStore
 * and asks DeviceDirectoryRepository for their entries; construction starts the first refresh.
 * Adding a code and a successful license transfer both store a code and then refresh, while saving
 * a comment patches the current list instead. Repository failures land in errorMessage, and
 * clearStatus resets both messages.
 */
package com.example.screenx.manager.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.screenx.manager.firebase.DeviceDirectoryRepository
import com.example.screenx.manager.firebase.DeviceEntry
import com.example.screenx.manager.prefs.DirectoryIndexStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DirectoryViewModel(application: Application) : AndroidViewModel(application) {

    private val _entries = MutableStateFlow<List<DeviceEntry>>(emptyList())
    val entries: StateFlow<List<DeviceEntry>> = _entries.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /**
     * Safe this early because appContext below is a getter with no backing field, so declaration
     * order does not matter.
     */
    init {
        refresh()
    }

    private val appContext: Context get() = getApplication<Application>().applicationContext

    fun refresh() {
        // Set before launching so observers see loading at once, not only once the coroutine
        // starts.
        _isLoading.value = true
        viewModelScope.launch {
            val codes = DirectoryIndexStore.getCodes(appContext)
            _entries.value = DeviceDirectoryRepository.listDevices(appContext, codes)
            _isLoading.value = false
        }
    }

    fun addCodeManually(code: String) {
        // For example " ab12 " becomes "AB12", which passes with length 4, while " ab1" is
        // rejected.
        val clean = code.trim().uppercase()
        // A rejected code is neither stored nor followed by a refresh; only errorMessage changes.
        if (clean.length < 4) {
            _errorMessage.value = "Kod mora imati najmanje 4 znaka."
            return
        }
        DirectoryIndexStore.addCode(appContext, clean)
        refresh()
    }

    fun saveComment(code: String, comment: String) {
        viewModelScope.launch {
            val result = DeviceDirectoryRepository.saveComment(appContext, code, comment)
            result.onSuccess {
                // Updates only the matching entry in place instead of reloading; the code is
                // compared exactly as passed, and the comment is shown trimmed, as it was stored.
                _entries.value = _entries.value.map {
                    if (it.code == code) it.copy(comment = comment.trim()) else it
                }
            }.onFailure { _errorMessage.value = it.message }
        }
    }

    fun transferLicense(fromCode: String, toCode: String) {
        viewModelScope.launch {
            val result = DeviceDirectoryRepository.transferLicense(appContext, fromCode, toCode)
            result.onSuccess {
                // Stores the target code locally so the following refresh lists it; the source
                // code stays in the index.
                DirectoryIndexStore.addCode(appContext, toCode)
                _statusMessage.value = "Licenca prebačena s $fromCode na $toCode."
                refresh()
            }.onFailure { _errorMessage.value = it.message }
        }
    }

    /**
     * Resets both messages together, so dismissing a status also drops any pending error.
     */
    fun clearStatus() {
        _statusMessage.value = null
        _errorMessage.value = null
    }
}
