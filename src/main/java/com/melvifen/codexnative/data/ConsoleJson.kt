/*
 * Turns JSON payloads from the console server into the app's data classes, with one reader per
 * payload kind and no shared state, so the functions can be called in any order. Each list reader
 * finds an array under one of several candidate keys, reads each object in it, and drops any entry
 * that lacks its identifying field. Missing optional values get fixed defaults, and numeric fields
 * are clamped or turned into null where a zero or negative value would be misleading. The org.json
 * opt* getters return false, 0 or NaN for absent keys, and much of the code works around that.
 */
package com.melvifen.codexnative.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless parser object; each reader takes an already-parsed JSONObject and never throws for a
 * missing key. Absent collections become empty lists, and entries without an identifying field are
 * skipped.
 */
object ConsoleJson {
    /**
     * A workspace needs an "id" or "workspace" string; the rest have fallbacks, and a missing
     * "pinned" reads as false through optBoolean.
     */
    fun workspaces(root: JSONObject): List<Workspace> = (root.array("items", "projects", "workspaces") ?: JSONArray()).objects().mapNotNull { item ->
        val id = item.string("id", "workspace") ?: return@mapNotNull null
        // Without a name, the label is the id's part after its last colon, so "local:alpha" shows
        // as "alpha"; an id with no colon is used whole.
        Workspace(id, item.string("name", "label") ?: id.substringAfterLast(':'), item.string("root").orEmpty(), item.string("rootLabel").orEmpty(), item.optBoolean("pinned"))
    }

    /**
     * A model entry is keyed by "model" or "id"; the display name falls back to that id, and the
     * provider stays null when absent.
     */
    fun models(root: JSONObject): List<ModelOption> = (root.array("items", "models") ?: JSONArray()).objects().mapNotNull { item ->
        val id = item.string("model", "id") ?: return@mapNotNull null
        // A missing efforts array becomes an empty JSONArray, so the loop below simply yields an
        // empty list.
        val efforts = item.array("supportedReasoningEfforts", "efforts") ?: JSONArray()
        ModelOption(
            id,
            item.string("displayName", "name") ?: id,
            item.string("provider", "engine"),
            item.string("description").orEmpty(),
            // Efforts come either as plain strings or as objects carrying the effort name.
            buildList<String> {
                for (index in 0 until efforts.length()) {
                    // Values that are neither String nor JSONObject, such as numbers or JSON null,
                    // are skipped, as are blank strings; an object with none of the four name keys
                    // adds nothing.
                    when (val value = efforts.opt(index)) {
                        is String -> if (value.isNotBlank()) add(value)
                        is JSONObject -> value.string("reasoningEffort", "id", "value", "name")?.let { add(it) }
                    }
                }
            },
            item.string("defaultReasoningEffort", "defaultEffort"),
            item.optBoolean("isDefault")
        )
    }

    /**
     * Entries that session() rejects for lacking an id are dropped from the list, so the list can
     * be shorter than the JSON array.
     */
    fun sessions(root: JSONObject): List<ConsoleSession> = (root.array("items", "sessions", "chats") ?: JSONArray()).objects().mapNotNull { session(it) }

    /**
     * Returns null only when "id" is missing; every other field has a default. messages() and
     * sessions() both call the public single-item readers, which can also parse one object from
     * another payload.
     */
    fun session(item: JSONObject): ConsoleSession? {
        val id = item.string("id") ?: return null
        // Context usage needs the tokenUsage object, its "last" and "total" sub-objects and a
        // positive "modelContextWindow"; if any of these is missing, the usage passed below is
        // null.
        val tokenUsage = item.obj("tokenUsage")
        val last = tokenUsage?.obj("last")
        val total = tokenUsage?.obj("total")
        val usageWindow = tokenUsage?.optLong("modelContextWindow") ?: 0L
        // These three flags are read once because they feed both their own fields and the derived
        // canDismiss value.
        val archived = item.optBoolean("archived")
        val protected = item.optBoolean("protected")
        val busy = item.optBoolean("busy")
        // Several identity fields fall back to the session id: the logical session id tries
        // "logicalSessionId", then "continuationRootSessionId", then id. An explicit "canDismiss"
        // always wins; otherwise a session is dismissible only when it is not archived, not
        // protected and not busy, so busy=true gives false. duoRounds becomes null unless
        // positive. messageCount tries "messageCount", then "messagesCount", then 0. Token totals
        // and continuation indices are clamped to at least 0.
        return ConsoleSession(
            id,
            item.string("title", "name") ?: "Session",
            item.string("workspace", "workspaceId").orEmpty(),
            item.string("logicalTitle", "title", "name") ?: "Session",
            item.string("logicalSessionId", "continuationRootSessionId") ?: id,
            item.string("logicalRepresentativeSessionId") ?: id,
            Engines.normalize(item.string("provider")),
            item.string("model"),
            item.string("effort"),
            item.string("claudeModel"),
            item.string("claudeEffort"),
            item.optInt("duoRounds").takeIf { it > 0 },
            item.string("claudeSessionId"),
            item.string("permissionMode") ?: "autonomous",
            item.string("threadId"),
            item.string("parentSessionId"),
            item.string("orchestratedBySessionId"),
            item.string("systemRole"),
            protected,
            archived,
            if (item.has("canDismiss")) item.optBoolean("canDismiss") else !archived && !protected && !busy,
            item.optBoolean("pinned"),
            item.optInt("unread"),
            busy,
            item.string("jobId"),
            item.string("status") ?: "idle",
            item.optInt("messageCount", item.optInt("messagesCount")),
            item.string("createdAt").orEmpty(),
            item.string("updatedAt").orEmpty(),
            if (tokenUsage == null || last == null || total == null || usageWindow <= 0) null else ContextUsage(
                last.optLong("totalTokens").coerceAtLeast(0),
                total.optLong("totalTokens").coerceAtLeast(0),
                usageWindow,
                tokenUsage.string("updatedAt").orEmpty()
            ),
            item.string("contextCompactedAt"),
            item.string("continuationRootSessionId"),
            item.string("continuationPreviousSessionId"),
            item.string("continuationNextSessionId"),
            item.optInt("continuationIndex").coerceAtLeast(0),
            item.string("continuationState"),
            item.optBoolean("automaticContinuation"),
            item.optInt("logicalHistoryCount").coerceAtLeast(0),
            item.optInt("logicalContextIndex").coerceAtLeast(0),
            item.optBoolean("liveListHidden")
        )
    }

    /**
     * Entries that message() rejects for lacking an id are dropped from the list.
     */
    fun messages(root: JSONObject): List<ChatMessage> = (root.array("items", "messages") ?: JSONArray()).objects().mapNotNull { message(it) }

    /**
     * Returns null only without an "id". The role defaults to "assistant" and the text to an empty
     * string, and the engine is normalized only when one is present.
     */
    fun message(item: JSONObject): ChatMessage? {
        val id = item.string("id") ?: return null
        // Attachments come from "attachments" or "images". An entry without a url or downloadUrl
        // is dropped, and its id falls back to the url itself.
        val attachments = (item.array("attachments", "images") ?: JSONArray()).objects().mapNotNull { attachment ->
            val url = attachment.string("url", "downloadUrl") ?: return@mapNotNull null
            RemoteAttachment(
                attachment.string("id") ?: url,
                attachment.string("name", "filename") ?: "Fichier joint",
                attachment.string("type", "mime") ?: "application/octet-stream",
                attachment.optLong("size"),
                url
            )
        }
        // The agent name tries the explicit name keys, then agent.name, and finally "author", but
        // only when the author is not one of the role words user, assistant or system.
        val agentNameFromAuthor = item.string("authorName", "agentName")
            ?: item.obj("agent")?.string("name")
            ?: item.string("author")?.takeIf { it !in listOf("user", "assistant", "system") }
        // Style is looked for at top level first, then under metadata. A MessageStyle is always
        // built, with all three colours null when neither place has one.
        val style = (item.obj("style", "appearance") ?: item.obj("metadata")?.obj("style", "appearance")).let {
            MessageStyle(
                it?.string("foreground", "foregroundColor", "textColor"),
                it?.string("background", "backgroundColor"),
                it?.string("border", "borderColor")
            )
        }
        return ChatMessage(
            id,
            item.string("role") ?: "assistant",
            item.string("text", "content", "message").orEmpty(),
            item.string("at", "createdAt", "timestamp").orEmpty(),
            item.string("engine")?.let(Engines::normalize),
            item.string("clientRequestId"),
            item.string("jobId"),
            agentNameFromAuthor,
            item.string("agentId") ?: item.obj("agent")?.string("id"),
            attachments,
            style
        )
    }

    /**
     * A job needs an id; its type defaults to "codex" and its state to "unknown". The actions and
     * plan arrays are flattened to text, and missing arrays give empty lists.
     */
    fun jobs(root: JSONObject): List<Job> = (root.array("items", "jobs") ?: JSONArray()).objects().mapNotNull { job ->
        val id = job.string("id") ?: return@mapNotNull null
        Job(
            id,
            job.string("type") ?: "codex",
            Engines.normalize(job.string("engine")),
            job.string("state", "status") ?: "unknown",
            job.string("sessionId", "chatId"),
            job.string("progress").orEmpty(),
            job.string("liveText", "agentText", "partialText").orEmpty(),
            job.string("error"),
            (job.array("actions") ?: JSONArray()).valuesAsText(),
            (job.array("plan") ?: JSONArray()).valuesAsText(),
            job.optBoolean("recoverable"),
            job.string("retryOf"),
            job.string("startedAt"),
            job.string("finishedAt")
        )
    }

    /**
     * An agent is keyed by "id" or "agentId". Its comments, actions and files come from alternate
     * array keys, and a missing array gives an empty list.
     */
    fun agents(root: JSONObject): List<AgentActivity> = (root.array("items", "agents") ?: JSONArray()).objects().mapNotNull { agent ->
        val id = agent.string("id", "agentId") ?: return@mapNotNull null
        AgentActivity(
            id,
            agent.string("name") ?: "Agent Codex",
            agent.string("mission").orEmpty(),
            agent.string("state", "status") ?: "unknown",
            agent.string("sessionId"),
            agent.string("parentAgentId"),
            agent.string("childThreadId"),
            agent.string("startedAt"),
            agent.string("lastActivityAt", "updatedAt"),
            agent.string("finishedAt"),
            (agent.array("comments", "commentary") ?: JSONArray()).valuesAsText(),
            (agent.array("actions", "tools") ?: JSONArray()).valuesAsText(),
            (agent.array("files") ?: JSONArray()).valuesAsText(),
            agent.string("result"),
            agent.optInt("unread")
        )
    }

    /**
     * A question set is kept only with an "id" or "questionId". The title falls back to a phrase
     * built from the engine label of the raw, unnormalized "engine" string.
     */
    fun questions(root: JSONObject): List<PendingQuestion> = (root.array("items", "questions") ?: JSONArray()).objects().mapNotNull { item ->
        val id = item.string("id", "questionId") ?: return@mapNotNull null
        // A sub-question without an id is named from the parent id and its position, so the second
        // field of question "q7" becomes "q7-1". isSecret counts only a real JSON true, while
        // isOther goes through optBoolean, which also accepts the string "true". autoResolutionMs
        // becomes null unless positive.
        PendingQuestion(
            id,
            item.string("kind", "type") ?: "user_input",
            Engines.normalize(item.string("engine")),
            item.string("state") ?: "pending",
            item.string("sessionId"),
            item.string("jobId"),
            item.string("title") ?: "Question de ${Engines.label(item.string("engine"))}",
            item.string("prompt", "message").orEmpty(),
            (item.array("questions") ?: JSONArray()).objects().mapIndexed { index, question ->
                QuestionField(
                    question.string("id", "questionId") ?: "$id-$index",
                    question.string("header", "title") ?: "Réponse",
                    question.string("question", "prompt").orEmpty(),
                    question.array("options", "choices").options(),
                    question.optBoolean("isOther"),
                    question.opt("isSecret") == true,
                    question.string("recommended")
                )
            },
            item.array("options").options(),
            item.optLong("autoResolutionMs").takeIf { it > 0 }
        )
    }

    /**
     * Reads the dashboard from a "dashboard" wrapper or, without one, from the root object itself,
     * so both payload shapes parse the same way.
     */
    fun agentXDashboard(root: JSONObject): AgentXDashboard {
        val dashboard = root.obj("dashboard") ?: root
        val capacity = dashboard.obj("capacity")
        // Without a capacity object, or for keys it lacks, capacity falls back to total 4,
        // reserved 1 and max workers 3, with all counts 0. activeSessions falls back to
        // activeWorkers. Blank entries in archivableSessionIds are dropped.
        return AgentXDashboard(
            dashboard.string("agentXSessionId"),
            AgentXCapacity(
                capacity?.optInt("total", 4) ?: 4,
                capacity?.optInt("reservedForAgentX", 1) ?: 1,
                capacity?.optInt("maxWorkers", 3) ?: 3,
                capacity?.optInt("activeWorkers") ?: 0,
                capacity?.optInt("activeSessions", capacity.optInt("activeWorkers")) ?: 0,
                capacity?.optInt("queuedWorkers") ?: 0,
                capacity?.optInt("activeClaude") ?: 0,
                capacity?.optInt("activeCodex") ?: 0,
                capacity?.optInt("openSessions") ?: 0
            ),
            (dashboard.array("cards") ?: JSONArray()).objects().mapNotNull { card ->
                val id = card.string("id") ?: return@mapNotNull null
                // A card is kept only when it has both an id and a session id; its logical session
                // id falls back to that session id.
                val sessionId = card.string("sessionId") ?: return@mapNotNull null
                // When "activeJobCount" is absent, it is derived from canStop: 1 if the card can
                // be stopped, else 0. historyCount is at least 1 and the context index at least 0.
                // A question is attached only when its object carries an id.
                AgentXCard(
                    id,
                    card.string("kind") ?: "session",
                    Engines.normalize(card.string("provider", "engine")),
                    sessionId,
                    card.string("logicalSessionId") ?: sessionId,
                    card.string("jobId"),
                    card.string("agentId"),
                    card.string("title") ?: "Travail",
                    card.string("workspace").orEmpty(),
                    card.string("state") ?: "idle",
                    card.string("stage").orEmpty(),
                    card.string("progress").orEmpty(),
                    card.optBoolean("canStop"),
                    card.optBoolean("canDismiss"),
                    card.optBoolean("terminal"),
                    card.optInt("activeJobCount", if (card.optBoolean("canStop")) 1 else 0),
                    card.optInt("currentContextIndex").coerceAtLeast(0),
                    card.optInt("historyCount", 1).coerceAtLeast(1),
                    card.string("sessionStartedAt"),
                    card.string("startedAt"),
                    card.string("finishedAt"),
                    card.string("updatedAt"),
                    card.string("latestMessage").orEmpty(),
                    card.string("latestTest").orEmpty(),
                    card.obj("question")?.let { question ->
                        question.string("id")?.let { AgentXQuestion(it, question.string("title") ?: "Question", question.string("prompt").orEmpty()) }
                    }
                )
            },
            dashboard.optInt("pendingQuestionCount"),
            dashboard.optInt("archivableCount"),
            (dashboard.array("archivableSessionIds") ?: JSONArray()).let { ids ->
                (0 until ids.length()).mapNotNull { index -> ids.optString(index).takeIf { it.isNotBlank() } }
            },
            dashboard.string("updatedAt").orEmpty()
        )
    }

    /**
     * As with the dashboard, the status is read from a "status" wrapper or from the root. Every
     * remote field becomes empty or false when "remote" is missing, and the target defaults to
     * "local".
     */
    fun inFlowClaudeStatus(root: JSONObject): InFlowClaudeStatus {
        val status = root.obj("status") ?: root
        val remote = status.obj("remote")
        return InFlowClaudeStatus(
            status.string("sessionId"),
            remote?.string("host").orEmpty(),
            remote?.string("route").orEmpty(),
            remote?.string("workspace").orEmpty(),
            remote?.optBoolean("reachable") ?: false,
            remote?.optBoolean("claudeInstalled") ?: false,
            remote?.optBoolean("claudeLoggedIn") ?: false,
            status.string("effectiveTarget") ?: "local",
            status.obj("diagnostic")?.string("detail").orEmpty(),
            status.optInt("openSessions"),
            status.optInt("activeSessions")
        )
    }

    /**
     * Only the "items" key is read. An item without a sessionId is skipped through the return
     * inside the constructor call, and its label falls back to the workspace path, then
     * "Conversation".
     */
    fun remoteConversations(root: JSONObject): List<RemoteConversation> = (root.array("items") ?: JSONArray()).objects().mapNotNull { item ->
        RemoteConversation(
            item.string("sessionId") ?: return@mapNotNull null,
            item.string("workspacePath").orEmpty(),
            item.string("workspaceLabel") ?: item.string("workspacePath") ?: "Conversation",
            item.string("updatedAt"),
            item.optLong("sizeBytes"),
            item.optBoolean("attached"),
            item.string("consoleSessionId")
        )
    }

    /**
     * Uses optJSONObject and optJSONArray directly, so a wrong-typed or missing value becomes the
     * root fallback or an empty list rather than an error.
     */
    fun workspaceProposalPlan(root: JSONObject): WorkspaceProposalPlan {
        val plan = root.optJSONObject("plan") ?: root
        return WorkspaceProposalPlan(
            plan.optBoolean("direct"),
            plan.optBoolean("multiple"),
            plan.optJSONArray("selectedWorkspaceIds")?.valuesAsText().orEmpty(),
            plan.optJSONArray("suggestions")?.objects().orEmpty().mapNotNull { suggestion ->
                val id = suggestion.string("id") ?: return@mapNotNull null
                // A suggestion without an id is dropped, and its name falls back to that id.
                WorkspaceProposal(
                    id,
                    suggestion.string("name") ?: id,
                    suggestion.string("root").orEmpty(),
                    suggestion.string("rootLabel").orEmpty()
                )
            },
            plan.optJSONArray("roots")?.objects().orEmpty().mapNotNull { root ->
                val key = root.string("key") ?: return@mapNotNull null
                WorkspaceRoot(key, root.string("label") ?: key)
            }
        )
    }

    /**
     * Accepts a null array as empty. A string option uses the same text as label and value; an
     * object needs a label, title or value string, with its value falling back to the label. Any
     * other element type is dropped.
     */
    private fun JSONArray?.options(): List<QuestionOption> = (this ?: JSONArray()).let { array ->
        (0 until array.length()).mapNotNull { index -> when (val value = array.opt(index)) {
            is String -> QuestionOption(value, value)
            is JSONObject -> value.string("label", "title", "value")?.let { label ->
                QuestionOption(label, value.string("value", "id") ?: label, value.string("description").orEmpty(), value.optBoolean("recommended"))
            }
            else -> null
        } }
    }

    /**
     * Without capabilities.providers, only codex is offered. Otherwise each name in Engines.all
     * with a true flag is kept, and codex is put first when it is not already there, so flags
     * enabling only "claude" give ["codex", "claude"].
     */
    fun providers(status: JSONObject): List<String> {
        val providers = status.obj("capabilities")?.obj("providers") ?: return listOf("codex")
        return Engines.all.filter { providers.optBoolean(it) }
            .let { if ("codex" in it) it else listOf("codex") + it }
    }

    /**
     * Each figure is read from its nested object when that object exists and from flat root keys
     * otherwise. The elvis switches to the root only when the object is missing, so a present
     * object without "percent" yields optDouble's NaN.
     */
    fun metrics(root: JSONObject): SystemMetrics {
        val cpu = root.obj("cpu")
        val memory = root.obj("memory", "ram")
        val network = root.obj("network", "traffic")
        val health = root.obj("health", "vpsHealth")
        // The network rates try a chain of defaults, for example receiveBytesPerSecond, then
        // receiveRate, then rxPerSecond, then 0. Uptime tries uptimeSeconds, then uptime. Without
        // a health object, health is non-critical with level "unknown".
        return SystemMetrics(
            cpu?.optDouble("percent") ?: root.optDouble("cpuPercent"),
            memory?.optDouble("percent") ?: root.optDouble("memoryPercent", root.optDouble("ramPercent")),
            memory?.optLong("used") ?: root.optLong("memoryUsedBytes", root.optLong("usedMemory")),
            memory?.optLong("total") ?: root.optLong("memoryTotalBytes", root.optLong("totalMemory")),
            network?.optLong("receiveBytesPerSecond", network.optLong("receiveRate", network.optLong("rxPerSecond"))) ?: root.optLong("receiveRate"),
            network?.optLong("transmitBytesPerSecond", network.optLong("transmitRate", network.optLong("txPerSecond"))) ?: root.optLong("transmitRate"),
            root.optLong("uptimeSeconds", root.optLong("uptime")),
            root.string("sampledAt").orEmpty(),
            VpsHealth(
                health?.optBoolean("critical") ?: false,
                health?.string("level") ?: "unknown",
                health?.string("title").orEmpty(),
                health?.string("message").orEmpty(),
                health?.string("sampledAt").orEmpty()
            )
        )
    }

    /**
     * Also takes a null object and returns a zero amount in "usd" with empty start and end dates,
     * so a missing month or today period still gives a value.
     */
    private fun JSONObject?.openAIBillingPeriod() = BillingPeriod(
        this?.optDouble("amount") ?: 0.0,
        this?.string("currency") ?: "usd",
        this?.string("start").orEmpty(),
        this?.string("end").orEmpty()
    )

    /**
     * creditAvailable is null when the key is absent, JSON null or not a number; optDouble's NaN
     * for those cases is rejected.
     */
    fun openAIBilling(root: JSONObject): OpenAIBillingSummary = OpenAIBillingSummary(
        root.optBoolean("configured"),
        root.optBoolean("available"),
        root.string("billingMode") ?: "usage-based",
        root.optJSONObject("month").openAIBillingPeriod(),
        root.optJSONObject("today").openAIBillingPeriod(),
        root.optDouble("creditAvailable").takeIf { root.has("creditAvailable") && !root.isNull("creditAvailable") && !it.isNaN() },
        root.string("creditStatus") ?: "not_exposed_by_api",
        root.string("updatedAt").orEmpty(),
        root.string("error")
    )

    /**
     * A computer needs an id. Its name falls back to "Poste" followed by the id, and its group to
     * "Non classé".
     */
    fun computers(root: JSONObject): List<ManagedComputer> = (root.array("items") ?: JSONArray()).objects().mapNotNull { item ->
        val id = item.string("id") ?: return@mapNotNull null
        // Metrics stay null when the object is absent. Inside it, optLong and optInt would turn a
        // missing value into 0, so each whole-number field is kept only when its key is present
        // and not JSON null, and the doubles drop NaN.
        val metrics = item.optJSONObject("metrics")?.let { metrics ->
            ComputerMetrics(
                metrics.optDouble("cpuPercent").takeIf { !it.isNaN() },
                metrics.optDouble("ramPercent").takeIf { !it.isNaN() },
                metrics.optLong("diskFreeBytes").takeIf { metrics.has("diskFreeBytes") && !metrics.isNull("diskFreeBytes") },
                metrics.optLong("uptimeSeconds").takeIf { metrics.has("uptimeSeconds") && !metrics.isNull("uptimeSeconds") },
                metrics.optInt("nodeClients").takeIf { metrics.has("nodeClients") && !metrics.isNull("nodeClients") },
                metrics.string("nodeClientsState") ?: "not_configured",
                metrics.optInt("batteryPct").takeIf { metrics.has("batteryPct") && !metrics.isNull("batteryPct") },
                metrics.optBoolean("batteryCharging"),
                metrics.optLong("diskTotalBytes").takeIf { metrics.has("diskTotalBytes") && !metrics.isNull("diskTotalBytes") },
                metrics.optDouble("temperatureC").takeIf { !it.isNaN() },
            )
        }
        ManagedComputer(
            id,
            item.string("name") ?: "Poste $id",
            item.string("group") ?: "Non classé",
            item.optBoolean("online"),
            item.string("lastSeenAt"),
            item.optBoolean("screenEnabled"),
            item.string("screenUpdatedAt"),
            metrics,
            (item.optJSONArray("transfers") ?: JSONArray()).objects().mapNotNull { transfer ->
                val transferId = transfer.string("id") ?: return@mapNotNull null
                ComputerTransfer(
                    transferId,
                    transfer.string("filename") ?: "Fichier",
                    transfer.string("state") ?: "queued",
                    transfer.optLong("size"),
                    transfer.optLong("bytesReceived"),
                    transfer.string("error")
                )
            },
            item.optBoolean("meshManaged")
        )
    }

    /**
     * Reads from an "update" or "app" wrapper, or from the root.
     */
    fun update(root: JSONObject): NativeUpdate? {
        val source = root.obj("update", "app") ?: root
        // Returns null when versionCode is missing or not positive, and also, through the return
        // in the last argument, when no "url" or "apkUrl" is present. The version name falls back
        // to the code as text.
        val versionCode = source.optInt("versionCode").takeIf { it > 0 } ?: return null
        return NativeUpdate(
            versionCode,
            source.string("versionName") ?: versionCode.toString(),
            source.optLong("size"),
            source.string("sha256").orEmpty(),
            source.string("url", "apkUrl") ?: return null
        )
    }

    /**
     * An instruction needs an id. The action defaults to "resume_job" and the state to
     * "scheduled", and the due time tries "dueAt", "executeAt", then "runAt".
     */
    fun wakeInstructions(root: JSONObject): List<WakeInstruction> = (root.array("items", "instructions") ?: JSONArray()).objects().mapNotNull { item ->
        WakeInstruction(
            id = item.string("id") ?: return@mapNotNull null,
            sessionId = item.string("sessionId"),
            jobId = item.string("jobId"),
            action = item.string("action") ?: "resume_job",
            state = item.string("state") ?: "scheduled",
            executeAt = item.string("dueAt", "executeAt", "runAt").orEmpty(),
            createdAt = item.string("createdAt").orEmpty(),
            error = item.string("lastError", "error")
        )
    }

    /**
     * Entries need both an id and a session id. attachments is always empty here, and remote marks
     * the entry as held by the server.
     */
    fun messageQueue(root: JSONObject): List<QueuedMessage> = (root.array("items") ?: JSONArray()).objects().mapNotNull { item ->
        val id = item.string("id") ?: return@mapNotNull null
        // An entry with an id but no sessionId is dropped as well.
        val sessionId = item.string("sessionId") ?: return@mapNotNull null
        QueuedMessage(
            id = id,
            sessionId = sessionId,
            text = item.string("message").orEmpty(),
            attachments = emptyList(),
            createdAtMillis = runCatching {
                // Instant.parse throws on a null or non-ISO-8601 createdAt; runCatching turns
                // either failure into 0L instead of failing the whole list.
                Instant.parse(item.string("createdAt")).toEpochMilli()
            }.getOrDefault(0L),
            state = item.string("state") ?: "queued",
            error = item.string("lastError", "error"),
            remote = true
        )
    }
}
