package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.PendingQuestion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(
    application: Application
) : AndroidViewModel(application) {
    val api: ConsoleApi = ConsoleApi(
        com.melvifen.codexnative.data.DefaultSettings.base_url, null
    )

    private val _state = MutableStateFlow(ConsoleUiState())
    
    val state: StateFlow<ConsoleUiState> = _state.asStateFlow()
    fun answerQuestion(question: PendingQuestion, answers: Map<String, List<String>>) = viewModelScope.launch {
        try {
            // If answering throws, the refresh is skipped and only the error is shown.
            api.answerUserQuestion(question.id, answers)
            refreshConversation(silent = true)
        }
        catch (error: Exception) { showError(error) }
    }

fun answerApproval(question: PendingQuestion, answer: String) = viewModelScope.launch {
        try {
            api.answerApproval(question.id, answer)
            refreshConversation(silent = true)
        }
        catch (error: Exception) { showError(error) }
    }

fun scheduleResume(delaySeconds: Int = 30) {
        // With no selected session or no matching job, this returns without scheduling anything or
        // showing a message.
        val session = _state.value.selectedSession ?: return
        // Only a job of the selected session that is still active or recoverable can be resumed.
        val job = _state.value.jobs.firstOrNull { it.sessionId == session.id && (it.active || it.recoverable) } ?: return
        viewModelScope.launch {
            try {
                api.scheduleWake(session.id, job.id, delaySeconds)
                // The confirmation is set before the list is refetched, so if that fetch throws,
                // the message stays and the error is shown as well.
                _state.value = _state.value.copy(message = "Consigne durable enregistrée : reprise dans $delaySeconds s après disponibilité.")
                _state.value = _state.value.copy(wakeInstructions = ConsoleJson.wakeInstructions(api.wakeInstructions()))
            } catch (error: Exception) { showError(error) }
        }
    }

fun cancelWake(id: String) = viewModelScope.launch {
        try {
            api.cancelWake(id)
            // The list is refetched from the server rather than dropping the id locally. If the
            // cancel call throws, the state is left unchanged.
            _state.value = _state.value.copy(wakeInstructions = ConsoleJson.wakeInstructions(api.wakeInstructions()))
        } catch (error: Exception) { showError(error) }
    }

}
