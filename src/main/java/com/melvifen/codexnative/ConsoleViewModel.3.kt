package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    val api = ConsoleApi(application.applicationContext)
    private val _state = MutableStateFlow(ConsoleUiState())
    private var polling: Job? = null
    private var metricsPolling: Job? = null
    private var billingPolling: Job? = null
    private var eventStream: Job? = null
    @Volatile private var streamHealthy = false

    fun login(token: String) {
        // Ignores repeat taps while a login is still running.
        if (token.isBlank() || _state.value.loggingIn) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loggingIn = true, error = null)
            try {
                api.login(token)
                _state.value = _state.value.copy(loggingIn = false, authenticated = true, status = "Connexion réussie.")
                startConnectedMode()
            } catch (e: ApiException) {
                val message = when (e.status) {
                    401 -> "Code invalide ou expiré. Redemande le code d’accès de ce volet."
                    else -> friendly(e)
                }
                _state.value = _state.value.copy(loggingIn = false, error = message)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loggingIn = false, error = friendly(e))
            }
        }
    }

    fun logout(): Job = viewModelScope.launch {
        // Stop the stream and every loop before api.logout, so none calls the API after the
        // session ends.
        eventStream?.cancel()
        streamHealthy = false
        polling?.cancel()
        metricsPolling?.cancel()
        billingPolling?.cancel()
        api.logout()
        // Update info and the message queue survive logout; all other state resets.
        val update = _state.value.update
        val queue = _state.value.messageQueue
        _state.value = ConsoleUiState(checkingSession = false, update = update, messageQueue = queue)
    }

    private suspend fun startConnectedMode() {
        refreshAll(silent = false)
        // refreshAll may leave the session unauthenticated; stop here so no stream or poll starts
        // without a session.
        if (!_state.value.authenticated) return
        startEventStream()
        // Polls every 2.5 s, but refreshes only while the event stream is not healthy, so the
        // stream and the poll never both drive the conversation.
        if (polling?.isActive != true) polling = viewModelScope.launch { delay(2_500); while (true) { if (!streamHealthy) refreshConversation(silent = true); delay(2_500) } }
        // The isActive check keeps a second login from starting duplicate loops.
        if (metricsPolling?.isActive != true) metricsPolling = viewModelScope.launch {
            while (true) {
                try {
                    val json = api.metrics()
                    val metrics = parse { ConsoleJson.metrics(json) }
                    _state.value = _state.value.copy(metrics = metrics)
                } catch (error: Throwable) {
                    // Indicateurs indisponibles : on réessaie au prochain cycle.
                }
                delay(15_000)
            }
        }
        if (billingPolling?.isActive != true) billingPolling = viewModelScope.launch { while (true) { loadOpenAIBilling(false); delay(60_000) } }
    }
}
