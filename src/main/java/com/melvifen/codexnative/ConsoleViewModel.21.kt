package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(ConsoleUiState())

    fun checkUpdate(): Job = viewModelScope.launch(Dispatchers.IO) {
        // Only an update whose versionCode exceeds 69 is kept; a null or older result sets
        // updateInfo to null. Failures are ignored, leaving the previous value and showing no
        // error.
        runCatching { ConsoleJson.update(api.nativeUpdate()) }
            .onSuccess { update -> _state.value = _state.value.copy(updateInfo = update?.takeIf { upd -> upd.versionCode > 69 }) } }
    fun dismissFeedback() {
        _state.value = _state.value.copy(error = null, infoText = null)
    }

    fun openComputers(sourceUrl: String? = null, filename: String? = null) {
        _state.value = _state.value.copy(computersOpen = true, directTransferUrl = sourceUrl, directTransferName = filename)
        refreshComputers()
    }

    fun closeComputers() {
        // Closing discards any pending transfer, so reopening without a URL cannot resend it.
        _state.value = _state.value.copy(computersOpen = false, directTransferUrl = null, directTransferName = null)
    }

    fun refreshComputers(): Job = viewModelScope.launch {
        runCatching { ConsoleJson.computers(api.computers()) }
            .onSuccess { list -> _state.value = _state.value.copy(computers = list) }
            .onFailure { showError(it) } }

    fun sendDirectToComputer(id: String): Job = viewModelScope.launch {
        val current = _state.value
        // With no pending transfer URL, nothing is sent and no error is shown.
        val url = current.directTransferUrl ?: return@launch
        runCatching { api.sendToComputer(id, url, current.directTransferName ?: "fichier") }
            .onSuccess {
                // The pending transfer is cleared only on success, so after a failure the same
                // file can be sent to another computer.
                _state.value = _state.value.copy(
                    directTransferUrl = null,
                    directTransferName = null,
                    infoText = "Fichier préparé pour le poste $id.",
                )
                refreshComputers()
            }.onFailure { showError(it) }
    }

    fun updateComputer(id: String, name: String, group: String): Job = viewModelScope.launch {
        runCatching { api.updateComputer(id, name, group) }
            .onSuccess { refreshComputers() }.onFailure { showError(it) } }

    fun rebootComputer(id: String): Job = viewModelScope.launch {
        runCatching { api.rebootComputer(id) }
            .onSuccess { _state.value = _state.value.copy(infoText = "Redémarrage demandé au poste $id.") }
            .onFailure { showError(it) } }

}
