package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.AgentXDashboard
import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.Job
import com.melvifen.codexnative.data.PendingQuestion
import com.melvifen.codexnative.data.QueuedMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ConsoleApi(application)
    private val _state = MutableStateFlow(ConsoleUiState())
    private val messageCache = LinkedHashMap<String, List<ChatMessage>>()
    private val messageCursorCache = LinkedHashMap<String, String?>()

    /**
     * Reloads the selected session's messages, then its jobs, agents, questions, queue and
     * dashboard. Failures loading the message page are not caught here and reach the caller.
     */
    private suspend fun refreshConversationLocked() {
        val sessionId = _state.value.selectedSessionId
        // Without a selected session only the Agent-X dashboard is shown.
        if (sessionId == null) {
            // If fetching or parsing the dashboard fails, the previously shown dashboard is kept.
            val dashboard = runCatching { api.agentXDashboard().let { parse { ConsoleJson.agentXDashboard(it) } } }
                .getOrElse { _state.value.agentXDashboard }
            _state.value = _state.value.copy(
                messages = emptyList(),
                jobs = emptyList(),
                agents = emptyList(),
                pendingQuestions = emptyList(),
                agentXDashboard = visibleAgentXDashboard(dashboard)
            )
            return
        }
        // A session missing from the list is treated as a normal conversation.
        val selectedSession = _state.value.sessions.firstOrNull { it.id == sessionId }
        // The Agent-X system session has no conversation of its own, only the dashboard.
        if (selectedSession?.systemRole == "agent-x") {
            val dashboard = runCatching { api.agentXDashboard().let { parse { ConsoleJson.agentXDashboard(it) } } }
                .getOrElse { _state.value.agentXDashboard }
            _state.value = _state.value.copy(
                messages = emptyList(),
                jobs = emptyList(),
                agents = emptyList(),
                pendingQuestions = emptyList(),
                agentXDashboard = visibleAgentXDashboard(dashboard),
                nextMessageCursor = null
            )
            return
        }
        val previousMessages = _state.value.messages
        val page = api.messages(sessionId, limit = 6)
        val parsedMessages = parse { parseMessagePage(page) }
        val messages = parse { mergeMessages(previousMessages, parsedMessages) }
        // An already known cursor wins over the one from the freshly loaded page.
        val nextCursor = _state.value.nextMessageCursor ?: page.optString("nextCursor").takeIf { it.isNotBlank() }
        // The cache is updated even if the user has since switched sessions, so the fetched page
        // is not lost.
        messageCache[sessionId] = messages
        messageCursorCache[sessionId] = nextCursor
        trimConversationCache()
        // The user may have picked another session while the page loaded; writing now would show
        // this session's messages under that one.
        if (_state.value.selectedSessionId != sessionId) {
            return
        }
        _state.value = _state.value.copy(
            messages = messages,
            nextMessageCursor = nextCursor
        )
        // All five loads run in parallel. If one throws, the others are cancelled and the
        // exception propagates. The list order must match the indexes read below.
        val results = coroutineScope {
            val dashboard = async { refreshConversationLockedDashboard() }
            val jobs = async { refreshConversationLockedJobs(sessionId) }
            val agents = async { refreshConversationLockedAgents(sessionId) }
            val questions = async { refreshConversationLockedQuestions(sessionId) }
            val queue = async { refreshConversationLockedQueue(sessionId) }
            listOf(dashboard.await(), jobs.await(), agents.await(), questions.await(), queue.await())
        }
        // Checked again because the parallel loads also suspend.
        if (_state.value.selectedSessionId != sessionId) {
            return
        }
        // Only the dashboard may be null; the other results are cast unchecked.
        val dashboard = results[0] as? AgentXDashboard
        val jobs = results[1] as List<Job>
        val agents = results[2] as List<AgentActivity>
        val questions = results[3] as List<PendingQuestion>
        val remoteQueue = results[4] as List<QueuedMessage>
        // Local entries are kept; remote entries are replaced by the server's queue.
        val localQueue = _state.value.messageQueue.filterNot { it.remote }
        _state.value = _state.value.copy(
            jobs = jobs,
            agents = agents,
            pendingQuestions = questions,
            agentXDashboard = visibleAgentXDashboard(dashboard),
            messageQueue = localQueue + remoteQueue
        )
    }
}
