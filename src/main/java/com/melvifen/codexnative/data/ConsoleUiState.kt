/*
 * Holds the console screen's whole state as one immutable value whose defaults describe a booting,
 * unauthenticated app that is still connecting, with nothing loaded. Changes are made by producing
 * a new copy with different fields. The getters in the class body are not stored. Each access
 * recomputes its result by matching the selected or composer-target session ID against the
 * sessions and jobs lists.
 */
package com.melvifen.codexnative.data

/**
 * draftSelectionStart and draftSelectionEnd default to draft.length because Kotlin evaluates
 * parameters in order, so a draft of "hi" puts the caret at 2,2. copy() does not recompute them
 * when only draft changes.
 */
data class ConsoleUiState(
    val booting: Boolean = true,
    val authenticated: Boolean = false,
    val loggingIn: Boolean = false,
    val connection: ConnectionState = ConnectionState.CONNECTING,
    val workspaces: List<Workspace> = emptyList(),
    val models: List<ModelOption> = emptyList(),
    val providers: List<String> = listOf("codex"),
    val sessions: List<ConsoleSession> = emptyList(),
    val sessionHistory: List<ConsoleSession> = emptyList(),
    val sessionHistoryWorkspaceId: String? = null,
    val sessionHistoryCursor: String? = null,
    val sessionHistoryLoading: Boolean = false,
    val sessionHistoryFilter: String = "active",
    val selectedWorkspaceId: String? = null,
    val selectedSessionId: String? = null,
    val composerTargetSessionId: String? = null,
    val sharePickerOpen: Boolean = false,
    val messages: List<ChatMessage> = emptyList(),
    val jobs: List<Job> = emptyList(),
    val agents: List<AgentActivity> = emptyList(),
    val questions: List<PendingQuestion> = emptyList(),
    val agentXDashboard: AgentXDashboard? = null,
    val inFlowBoardMode: Boolean = false,
    val inFlowDashboard: AgentXDashboard? = null,
    val inFlowClaudeStatus: InFlowClaudeStatus? = null,
    val inFlowRemoteSessions: List<RemoteConversation> = emptyList(),
    val inFlowRemoteLoading: Boolean = false,
    val workspaceProposalPlan: WorkspaceProposalPlan? = null,
    val wakeInstructions: List<WakeInstruction> = emptyList(),
    val messageQueue: List<QueuedMessage> = emptyList(),
    val metrics: SystemMetrics = SystemMetrics(),
    val openAIBilling: OpenAIBillingSummary = OpenAIBillingSummary(),
    val attachments: List<LocalAttachment> = emptyList(),
    val draft: String = "",
    val draftSelectionStart: Int = draft.length,
    val draftSelectionEnd: Int = draft.length,
    val dictationPhase: DictationPhase = DictationPhase.IDLE,
    val dictationMode: DictationMode = DictationMode.DIRECT,
    val dictationSeconds: Int = 0,
    val liveDictation: Boolean = false,
    val dictationStatus: String = "",
    val dictationLevel: Float = 0f,
    val dictationSettings: DictationSettings = DictationSettings(),
    val voiceConversationActive: Boolean = false,
    val voiceConversationMuted: Boolean = false,
    val voiceConversationStatus: String = "",
    val voiceConversationProvider: String? = null,
    val sending: Boolean = false,
    val loadingOlder: Boolean = false,
    val nextMessageCursor: String? = null,
    val update: NativeUpdate? = null,
    val updateDownloadProgress: Int? = null,
    val computers: List<ManagedComputer> = emptyList(),
    val computersOpen: Boolean = false,
    val directTransferUrl: String? = null,
    val directTransferName: String? = null,
    val error: String? = null,
    val notice: String? = null,
) {
    // Searches only sessions, not sessionHistory, and returns null when selectedSessionId is null
    // or matches no session.
    val selectedSession: ConsoleSession? get() = sessions.find { it.id == selectedSessionId }
    // Resolved independently of selectedSessionId, so the composer can target a different session
    // than the one shown.
    val composerTargetSession: ConsoleSession? get() = sessions.find { it.id == composerTargetSessionId }
    // Returns the first active job in list order, while visibleSessionJob picks the newest
    // candidate.
    val activeSessionJob: Job? get() = jobs.find { it.sessionId == selectedSessionId && it.active }

    // Latest job of the selected session that is active, or recoverable and not yet retried.
    val visibleSessionJob: Job?
        get() {
            val sessionJobs = jobs.filter { it.sessionId == selectedSessionId }
            // A recoverable job whose ID appears as another job's retryOf is excluded below, even
            // if that retry has since finished.
            val retried = sessionJobs.mapNotNull { it.retryOf }.toSet()
            // The ordering key is startedAt, falling back to finishedAt or "", so jobs compare as
            // strings. A job with neither timestamp ranks lowest, and the result is null when
            // nothing qualifies.
            return sessionJobs
                .filter { it.active || (it.recoverable && it.id !in retried) }
                .maxByOrNull { it.startedAt ?: it.finishedAt.orEmpty() }
        }
}
