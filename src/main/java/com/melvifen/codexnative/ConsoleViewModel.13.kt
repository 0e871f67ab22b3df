package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.DictationMode
import com.melvifen.codexnative.data.DictationPhase
import com.melvifen.codexnative.data.DictationSettings
import com.melvifen.codexnative.data.LocalAttachment
import com.melvifen.codexnative.platform.toJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    val api = ConsoleApi()
    private val _state = MutableStateFlow(ConsoleUiState())

    fun saveDictationSettings(settings: DictationSettings): Job = viewModelScope.launch {
        val previous = _state.value.dictationSettings
        // The settings are applied before the save, so the UI updates at once. On failure only
        // dictationSettings is rolled back, and the success notice stays.
        _state.value = _state.value.copy(
            dictationSettings = settings,
            notice = "Réglages de dictée enregistrés."
        )
        runCatching {
            api.saveDictationSettings(settings.toJson())
        }.onFailure { error ->
            _state.value = _state.value.copy(
                dictationSettings = previous,
                error = "Les réglages de dictée n’ont pas pu être enregistrés."
            )
        }
    }

    fun setDictationStatus(status: String, level: Float? = null) {
        _state.value = _state.value.copy(
            dictationStatus = status,
            dictationLevel = level?.coerceIn(0f, 1f) ?: _state.value.dictationLevel
        )
    }

    fun setDictationElapsed(seconds: Int) {
        // Ticks arriving after finish or cancel are ignored, so the counter stays at zero once the
        // phase is IDLE.
        if (_state.value.dictationPhase != DictationPhase.RECORDING) return
        _state.value = _state.value.copy(dictationElapsedSeconds = seconds.coerceAtLeast(0))
    }

    fun updateProfessionalDictation(snapshot: DictationDraftSnapshot, transcript: String, seconds: Int = 0, status: String? = null) {
        // The draft is rebuilt from the snapshot on every call, not from the current draft, so
        // each partial transcript starts from the same base text. The selection collapses to the
        // returned offset.
        val updated = insertDictationText(snapshot, transcript)
        _state.value = _state.value.copy(
            draft = updated.first,
            draftSelectionStart = updated.second,
            draftSelectionEnd = updated.second,
            dictationPhase = DictationPhase.RECORDING,
            dictationElapsedSeconds = seconds.coerceAtLeast(0),
            dictationLive = true,
            dictationStatus = status ?: _state.value.dictationStatus,
            error = null
        )
    }

    fun finishProfessionalDictation(snapshot: DictationDraftSnapshot, transcript: String, notice: String) {
        val updated = insertDictationText(snapshot, transcript)
        _state.value = _state.value.copy(
            draft = updated.first,
            draftSelectionStart = updated.second,
            draftSelectionEnd = updated.second,
            dictationPhase = DictationPhase.IDLE,
            dictationElapsedSeconds = 0,
            dictationLive = false,
            dictationStatus = "",
            dictationLevel = 0f,
            notice = notice
        )
    }

    fun cancelProfessionalDictation(snapshot: DictationDraftSnapshot) {
        // The pre-dictation text and selection are restored exactly.
        _state.value = _state.value.copy(
            draft = snapshot.text,
            draftSelectionStart = snapshot.start,
            draftSelectionEnd = snapshot.end,
            dictationPhase = DictationPhase.IDLE,
            dictationElapsedSeconds = 0,
            dictationLive = false,
            dictationStatus = "",
            dictationLevel = 0f,
            notice = "Dictée annulée; le texte en préparation a été restauré sans envoi."
        )
    }

    fun setComposerTarget(sessionId: String?) {
        // An unknown or archived id becomes null rather than being kept.
        val safe = sessionId?.takeIf { id -> _state.value.sessions.any { it.id == id && !it.archived } }
        _state.value = _state.value.copy(composerTargetSessionId = safe)
    }

    fun setDictationMode(mode: DictationMode) {
        // Le mode ne change pas pendant qu’une capture est en cours.
        if (_state.value.dictationPhase != DictationPhase.IDLE) return
        _state.value = _state.value.copy(dictationMode = mode)
    }

    fun receiveSharedContent(text: String, attachments: List<LocalAttachment>, rejectedCount: Int = 0) {
        val current = _state.value
        val existingUris = current.attachments.map { it.uri }.toSet()
        val currentBytes = current.attachments.sumOf { it.size.coerceAtLeast(0L) }
        // The total budget is 40 MiB (41,943,040 bytes) across all attachments, already attached
        // ones included. A negative size counts as zero.
        var remainingBytes = (41_943_040L - currentBytes).coerceAtLeast(0L)
        val safeNew = attachments
            .filter { it.uri !in existingUris }
            .filter { attachment ->
                val size = attachment.size.coerceAtLeast(0L)
                // Per-file caps are 10 MiB for images and 25 MiB for other types. The budget is
                // spent in list order, so an earlier fitting file can crowd out a later one.
                val maximum = if (attachment.mime.startsWith("image/")) 10_485_760L else 26_214_400L
                val fits = size <= maximum && size <= remainingBytes
                if (fits) remainingBytes -= size
                fits
            }
            .take((8 - current.attachments.size).coerceAtLeast(0))
        // Everything not kept, including URIs already attached, goes to the cleanup below before
        // any state change. This happens even on the early-return path.
        val rejected = attachments.filter { item -> safeNew.none { it.uri == item.uri } }
        deleteOwnedSharedAttachments(rejected)
        val cleanText = text.trim()
        // rejectedCount comes from the caller and is not derived from the filtering here.
        if (cleanText.isBlank() && safeNew.isEmpty()) {
            _state.value = current.copy(
                error = if (rejectedCount > 0) "Ce partage dépasse la taille autorisée ou n’est plus accessible." else "Le partage reçu ne contient ni texte ni fichier lisible."
            )
            return
        }
        // Clearing the target and raising pendingShareSelectionActive makes the user pick a
        // session before anything is sent.
        _state.value = current.copy(
            draft = appendDictationText(current.draft, cleanText),
            attachments = current.attachments + safeNew,
            composerTargetSessionId = null,
            pendingShareSelectionActive = true,
            error = null,
            notice = if (rejectedCount > 0) {
                "Partage reçu; $rejectedCount fichier(s) trop volumineux ou inaccessible(s) ont été écartés."
            } else if (safeNew.isNotEmpty() && cleanText.isNotBlank()) {
                "Lien ou texte et ${safeNew.size} fichier(s) prêts à être partagés."
            } else if (safeNew.isNotEmpty()) {
                "${safeNew.size} fichier(s) prêts à être partagés."
            } else {
                "Lien ou texte prêt à être partagé."
            }
        )
    }

    fun chooseShareTarget(sessionId: String) {
        val current = _state.value
        if (current.sessions.isEmpty()) return
        // Unknown or archived ids leave the picker open and the target unchanged.
        if (current.sessions.none { it.id == sessionId && !it.archived }) return
        _state.value = _state.value.copy(pendingShareSelectionActive = false, composerTargetSessionId = sessionId)
    }

    fun dismissSharePicker() {
        _state.value = _state.value.copy(
            pendingShareSelectionActive = false,
            notice = "Partage conservé dans le brouillon; rien n’a été envoyé."
        )
    }
    fun setDictationRecording(seconds: Int = 0) {
        // dictationLive stays false until the first transcript arrives.
        _state.value = _state.value.copy(dictationPhase = DictationPhase.RECORDING, dictationElapsedSeconds = seconds.coerceAtLeast(0), dictationLive = false, error = null)
    }

    fun updateLiveDictation(baseDraft: String, transcript: String, seconds: Int = 0) {
        _state.value = _state.value.copy(
            draft = appendDictationText(baseDraft, transcript),
            dictationPhase = DictationPhase.RECORDING,
            dictationElapsedSeconds = seconds.coerceAtLeast(0),
            dictationLive = true,
            error = null,
            notice = null
        )
    }

}
