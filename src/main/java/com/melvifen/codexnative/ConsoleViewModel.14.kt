package com.melvifen.codexnative

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.DictationPhase
import com.melvifen.codexnative.data.LocalAttachment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val MaximumAttachments = 8
    private val MaximumAttachmentBytes = 25L * 1024L * 1024L
    private val MaximumImageAttachmentBytes = 10L * 1024L * 1024L
    private val MaximumTotalAttachmentBytes = 40L * 1024L * 1024L

    private val _state = MutableStateFlow(ConsoleUiState())

    private var deliberatelyEmptyWorkspaceId: String? = null

    /**
     * Files whose uri is already attached are skipped, and negative sizes count as zero. Images
     * may be up to 10 MiB and other files up to 25 MiB, and all files together stay within 40 MiB.
     * Only accepted files use up the remaining budget. For example, with 30 MiB already attached,
     * a 12 MiB file is refused, while a 9 MiB image is accepted and leaves 1 MiB. The count cap is
     * applied after the size filter.
     */
    fun addAttachments(values: List<LocalAttachment>) { val current = _state.value.attachments; val knownUris = current.map { it.uri }.toSet(); val usedBytes = current.sumOf { it.size.coerceAtLeast(0) }; var remainingBytes = (MaximumTotalAttachmentBytes - usedBytes).coerceAtLeast(0); val accepted = values.filter { it.uri !in knownUris }.filter { attachment -> val size = attachment.size.coerceAtLeast(0); val limit = if (attachment.mime.startsWith("image/")) MaximumImageAttachmentBytes else MaximumAttachmentBytes; val fits = size <= limit && size <= remainingBytes; if (fits) remainingBytes -= size; fits }.take(MaximumAttachments - current.size); _state.value = _state.value.copy(attachments = current + accepted, statusMessage = when { accepted.isEmpty() -> "Aucun fichier compatible n’a été ajouté."; accepted.any { it.screenshot } -> "Capture d’écran jointe au prochain message."; else -> "${accepted.size} fichier(s) joint(s)." }) }

    /**
     * The matching attachments are captured before the state update so they can still be deleted
     * afterwards.
     */
    fun removeAttachment(uri: Uri) { val removed = _state.value.attachments.filter { it.uri == uri }; _state.value = _state.value.copy(attachments = _state.value.attachments.filter { it.uri != uri }); deleteOwnedSharedAttachments(removed) }

    /**
     * The transcript is appended to the caller's baseDraft, replacing whatever draft the state
     * holds now.
     */
    fun finishLiveDictation(baseDraft: String, transcript: String) {
        val clean = transcript.trim()
        _state.value = _state.value.copy(
            draft = appendDictationText(baseDraft, clean),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            statusMessage = if (clean.isBlank()) {
                "Aucune parole reconnue."
            } else {
                "Texte prêt dans la zone d’écriture · rien n’est envoyé avant ton appui sur Envoyer."
            }
        )
    }

    fun cancelLiveDictation(baseDraft: String) {
        _state.value = _state.value.copy(
            draft = baseDraft.take(80_000),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            statusMessage = "Dictée annulée."
        )
    }

    fun failLiveDictation(baseDraft: String, transcript: String, message: String) {
        _state.value = _state.value.copy(
            draft = appendDictationText(baseDraft, transcript.trim()),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            errorMessage = message
        )
    }

    fun setDictationTranscribing() {
        _state.value = _state.value.copy(
            dictationPhase = DictationPhase.TRANSCRIBING,
            dictationSeconds = 0,
            dictationActive = false,
            errorMessage = null
        )
    }

    fun finishDictation(transcript: String) {
        val clean = transcript.trim()
        _state.value = _state.value.copy(
            draft = appendDictationText(_state.value.draft, clean),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            statusMessage = if (clean.isBlank()) {
                "Aucune parole reconnue."
            } else {
                "Texte prêt dans la zone d’écriture · rien n’est envoyé avant ton appui sur Envoyer."
            }
        )
    }

    fun finishDirectVoice(root: JSONObject) {
        val session: ConsoleSession? = ConsoleJson.session(root.optJSONObject("session") ?: JSONObject())
        val currentState = _state.value
        // Read before the copy below sets composerTargetSessionId to null.
        val targetedFromAgentX = currentState.composerTargetSessionId != null
        _state.value = currentState.copy(
            composerTargetSessionId = null,
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            statusMessage = if (root.optBoolean("queued")) {
                "Vocal reçu par le VPS et placé dans la file."
            } else {
                "Vocal reçu par le VPS : transcription invisible et travail lancé."
            }
        )
        // Dictation state is already reset here, so a reply without a session only updates the
        // status.
        val sessionId = session?.id ?: return
        deliberatelyEmptyWorkspaceId = null
        viewModelScope.launch {
            // The refresh finishes before any selection, since both run in order inside one
            // coroutine.
            refreshAll(silent = true)
            // A voice message aimed at another session keeps the current selection.
            if (!targetedFromAgentX) {
                selectSession(sessionId)
            }
        }
    }

    fun failDictation(message: String) {
        _state.value = _state.value.copy(
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            errorMessage = message
        )
    }

    fun cancelDictation() {
        _state.value = _state.value.copy(
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            dictationActive = false,
            statusMessage = "Vocal annulé : rien n’a été envoyé."
        )
    }

    fun setVoiceConversation(
        active: Boolean,
        status: String = "",
        provider: String = "openai"
    ) {
        // Every call resets mute. When inactive, the status is cleared and the provider is set to
        // null.
        _state.value = _state.value.copy(
            voiceConversationActive = active,
            voiceConversationMuted = false,
            voiceConversationStatus = if (active) status else "",
            voiceConversationProvider = if (active) provider else null
        )
    }

    fun setVoiceConversationMuted(muted: Boolean) {
        // Ignored while no voice conversation is active.
        if (!_state.value.voiceConversationActive) return
        _state.value = _state.value.copy(voiceConversationMuted = muted)
    }

    fun setVoiceConversationStatus(status: String) {
        if (!_state.value.voiceConversationActive) return
        _state.value = _state.value.copy(voiceConversationStatus = status)
    }

}
