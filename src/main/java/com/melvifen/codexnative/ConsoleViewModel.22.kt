package com.melvifen.codexnative

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.LocalAttachment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ConsoleViewModel @JvmOverloads constructor(
    application: Application,
    val api: ConsoleApi = ProductionConsoleApi(),
    private val storageNamespace: String = "",
    private val loopbackDevelopment: Boolean = false,
    private val legacyPreferencesName: String? = null,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(ConsoleUiState())
    private var eventStream: Job? = null
    private var polling: Job? = null
    private var metricsPolling: Job? = null
    private var billingPolling: Job? = null

    fun removeComputer(id: String, mode: String) = viewModelScope.launch {
        runCatching { api.removeComputer(id, mode) }
            .onSuccess {
                _state.value = _state.value.copy(
                    notice = if (mode == "uninstall") {
                        "Agent désinstallé et poste $id supprimé du VPS."
                    } else {
                        "Poste $id retiré du VPS. L’agent local n’a pas été désinstallé."
                    },
                )
                refreshComputers()
            }
            .onFailure { showError(it) }
    }

    fun setComputerScreen(id: String, enabled: Boolean) = viewModelScope.launch {
        runCatching { api.setComputerScreen(id, enabled) }
            .onSuccess {
                refreshComputers()
            }
            .onFailure { showError(it) }
    }

    fun cancelComputerTransfer(id: String) = viewModelScope.launch {
        runCatching { api.cancelComputerTransfer(id) }
            .onSuccess {
                refreshComputers()
            }
            .onFailure { showError(it) }
    }

    private fun requireLogin() {
        // Stops the event stream and all three pollers so none keeps running after the session
        // expires.
        eventStream?.cancel()
        polling?.cancel()
        metricsPolling?.cancel()
        billingPolling?.cancel()
        _state.value = _state.value.copy(
            authenticated = false,
            connection = ConnectionState.OFFLINE,
            message = "La session a expiré. Reconnecte-toi.",
        )
    }

    private fun showError(error: Throwable) {
        _state.value = _state.value.copy(message = error.friendly())
    }

    private fun Throwable.friendly(): String = when (this) {
        is ApiException -> message ?: "La requête a échoué."
        else -> message?.takeIf { it.isNotBlank() } ?: "Connexion au VPS indisponible."
    }

    /**
     * Runs the parsing on Dispatchers.Default rather than the calling thread.
     */
    private suspend fun <T> parse(block: () -> T): T = withContext(Dispatchers.Default) { block() }

    // Keeps every active agent plus the four most recent inactive ones, without duplicate ids.
    private fun compactAgents(values: List<AgentActivity>) = buildList {
        addAll(values.filter { it.active })
        // Ascending sort by updatedAt, so takeLast keeps the newest four inactive agents.
        addAll(values.filterNot { it.active }.sortedBy { it.updatedAt }.takeLast(4))
    }.distinctBy(AgentActivity::id)

    /**
     * Missing or blank ids give null; numeric ids become strings.
     */
    private fun JSONObject.stringId(): String? = opt("id")?.toString()?.takeIf(String::isNotBlank)

    private fun deleteOwnedSharedAttachments(attachments: List<LocalAttachment>) {
        if (attachments.isEmpty()) {
            return
        }
        val context = getApplication<Application>()
        val authority = "${context.packageName}.fileprovider"
        // If the input folder cannot be resolved, nothing is deleted.
        val inputRoot = runCatching { File(context.filesDir, "shared-input").canonicalFile }.getOrNull()
            ?: return
        attachments.forEach { attachment ->
            if (attachment.uri.authority != authority) {
                return@forEach
            }
            val fileName = Uri.decode(attachment.uri.lastPathSegment.orEmpty())
            val file = runCatching { File(inputRoot, fileName).canonicalFile }.getOrNull()
                ?: return@forEach
            // canonicalFile resolves "..", so a decoded name that escapes shared-input fails this
            // check; only direct children of that folder are ever deleted.
            if (file.parentFile == inputRoot) {
                runCatching { file.delete() }
            }
        }
    }
}
