package standin

// Stand-in (outside service replaced by a small working substitute): the in-memory state of the
// stand-in console server (ConsoleStandIn.kt). Coding agents do not run here: a job reads the
// message it was given and answers from what it received (sizes, words, settings), step by step.

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private fun now(): String = Instant.now().toString()
private fun newId(prefix: String) = prefix + "-" + UUID.randomUUID().toString().take(8)
private val ACTIVE = setOf("queued", "running", "waiting_input", "cancelling")

class Workspace(val id: String, val name: String, val root: String, val rootLabel: String)
class StoredFile(val id: String, val name: String, val mime: String, val bytes: ByteArray) {
    fun json() = JSONObject().put("id", id).put("name", name).put("type", mime).put("size", bytes.size)
        .put("url", "https://console.example/api/v2/files/$id/$name")
}
class Session(
    val id: String, var workspace: String, var title: String, var provider: String, var model: String?,
    var effort: String?, var permissionMode: String, val createdAt: String = now(), var updatedAt: String = now(),
    var systemRole: String? = null, var orchestratedBy: String? = null, var protected: Boolean = false,
    var archived: Boolean = false, var pinned: Boolean = false, var unread: Int = 0, var remoteId: String? = null,
)
class Message(val id: String, val role: String, val text: String, val at: String, val clientRequestId: String?,
    val jobId: String?, val attachments: List<StoredFile> = emptyList())
class QueueItem(val id: String, val sessionId: String, val message: String, val clientRequestId: String,
    val attachments: List<StoredFile>, val createdAt: String = now(), var state: String = "queued",
    var error: String? = null, var predecessorJobId: String? = null, var jobId: String? = null)
class Job(val id: String, val sessionId: String, val engine: String, val request: String, val retryOf: String?) {
    var state = "queued"; var progress = "En file"; val liveText = StringBuilder(); var error: String? = null
    val actions = mutableListOf<String>(); val plan = mutableListOf<String>(); var startedAt: String? = null
    var finishedAt: String? = null; var reply = ""; var sent = 0; var asked = false
}
class Agent(val id: String, val sessionId: String, val jobId: String, val mission: String) {
    var state = "running"; val startedAt = now(); var lastActivityAt = now(); var finishedAt: String? = null
    val comments = mutableListOf<String>(); val actions = mutableListOf<String>(); var result: String? = null
}
class Question(val id: String, val sessionId: String, val jobId: String, val kind: String, val prompt: String, var state: String = "pending")
class Transfer(val id: String, val computerId: String, val filename: String, val size: Long) {
    var state = "queued"; var bytesReceived = 0L; var error: String? = null
}
class Computer(val id: String, var name: String, var group: String, var online: Boolean, val meshManaged: Boolean = true) {
    var lastSeenAt = now(); var screenEnabled = true; var screenUpdatedAt = now(); val transfers = mutableListOf<Transfer>()
}
class Wake(val id: String, val sessionId: String, val jobId: String, val action: String, val dueAt: String) {
    var state = "scheduled"; val createdAt = now(); var error: String? = null
}
class Remote(val sessionId: String, val workspacePath: String, val workspaceLabel: String, val sizeBytes: Long) {
    var attached = false; var consoleSessionId: String? = null; val updatedAt = now()
}

/** All the stand-in's state. Every public member holds the monitor; events go to [emit]. */
class ConsoleState(private val emit: (JSONObject) -> Unit) {
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "standin-jobs").apply { isDaemon = true } }
    val workspaces = mutableListOf(
        Workspace("local:console-app", "console-app", "/srv/projets/console-app", "Projets"),
        Workspace("local:notes", "notes", "/srv/projets/notes", "Projets"),
    )
    val sessions = linkedMapOf<String, Session>()
    val messages = mutableMapOf<String, MutableList<Message>>()
    val queue = mutableListOf<QueueItem>()
    val jobs = linkedMapOf<String, Job>()
    val agents = mutableListOf<Agent>()
    val questions = mutableListOf<Question>()
    val files = mutableMapOf<String, StoredFile>()
    val computers = mutableListOf(Computer("pc-atelier", "Poste atelier", "Atelier", true), Computer("pc-portable", "Portable", "Maison", false),
        Computer("pc-accueil", "Poste accueil", "Accueil", true, meshManaged = false))
    val wakes = mutableListOf<Wake>()
    val remotes = mutableListOf(Remote("rc-101", "/home/dev/outil-cli", "outil-cli", 48_213), Remote("rc-102", "/home/dev/site", "site", 9_804))
    var dictationSettings = JSONObject().put("languages", JSONArray(listOf("fr", "en"))).put("silenceMs", 1800)
        .put("correctionEnabled", true).put("voiceCommandsEnabled", false).put("fallbackEnabled", true)
        .put("delay", "low").put("microphoneId", "").put("logLevel", "errors").put("glossary", JSONArray())
    /** Offered app update (0: none); the bytes served for it. */
    var updateVersion = 0
    val updateBytes: ByteArray get() = "stand-in update $updateVersion\n".toByteArray()
    var lastSessionId: String? = null
    var repliedChars = 0L

    init {
        sessions["agent-x"] = Session("agent-x", workspaces[0].id, "Agent X", "codex", "gpt-5-codex", "medium", "autonomous",
            systemRole = "agent-x", protected = true)
        seed(workspaces[0], "Préparer la démo", "Liste les étapes pour montrer la console sur le téléphone.")
        seed(workspaces[0], "Revue du tableau de bord", "Vérifie que les indicateurs du serveur restent lisibles en mode sombre.")
        seed(workspaces[1], "Idées en vrac", "Range ces notes par thème.")
        seed(workspaces[1], "Ancienne recherche", "Retrouve la référence du lot de mars.").archived = true
    }

    /** A session with one exchange, replied to at once by the same code as a live job. */
    private fun seed(ws: Workspace, title: String, text: String): Session {
        val s = Session(newId("s"), ws.id, title, "codex", "gpt-5-codex", "medium", "autonomous")
        sessions[s.id] = s
        val job = Job(newId("job"), s.id, "codex", text, null)
        jobs[job.id] = job
        msgs(s.id) += Message(newId("m"), "user", text, now(), newId("c"), job.id)
        job.reply = reply(s, job, emptyList()); job.liveText.append(job.reply); job.sent = job.reply.length
        job.startedAt = now(); finish(job)
        return s
    }

    private fun msgs(sessionId: String) = messages.getOrPut(sessionId) { mutableListOf() }
    private fun event(type: String, sessionId: String? = null, jobId: String? = null, payload: JSONObject = JSONObject()) {
        emit(JSONObject().put("type", type).put("at", now()).apply {
            sessionId?.let { put("sessionId", it); payload.put("sessionId", it) }
            jobId?.let { put("jobId", it); payload.put("jobId", it) }
        }.put("payload", payload))
    }
    private fun later(ms: Long, block: () -> Unit) { timer.schedule({ synchronized(this) { runCatching(block).onFailure { it.printStackTrace() } } }, ms, TimeUnit.MILLISECONDS) }
    fun shutdown() { timer.shutdownNow() }

    fun activeJob(sessionId: String) = jobs.values.lastOrNull { it.sessionId == sessionId && it.state in ACTIVE }
    private fun lastJob(sessionId: String) = jobs.values.lastOrNull { it.sessionId == sessionId }

    // ---- JSON views (the shapes ConsoleJson reads) ----

    fun workspaceJson(w: Workspace) = JSONObject().put("id", w.id).put("name", w.name).put("root", w.root).put("rootLabel", w.rootLabel)
    @Synchronized fun sessionJson(s: Session): JSONObject {
        val active = activeJob(s.id); val last = lastJob(s.id); val list = msgs(s.id)
        val tokens = list.sumOf { it.text.length } / 4L
        return JSONObject().put("id", s.id).put("title", s.title).put("workspace", s.workspace).put("provider", s.provider)
            .put("model", s.model).put("effort", s.effort).put("permissionMode", s.permissionMode).put("systemRole", s.systemRole)
            .put("orchestratedBySessionId", s.orchestratedBy).put("protected", s.protected).put("archived", s.archived)
            .put("pinned", s.pinned).put("unread", s.unread).put("busy", active != null).put("jobId", (active ?: last)?.id)
            .put("status", active?.state ?: "idle").put("messageCount", list.size).put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)
            .put("tokenUsage", JSONObject().put("modelContextWindow", 272_000).put("updatedAt", s.updatedAt)
                .put("last", JSONObject().put("totalTokens", (list.lastOrNull()?.text?.length ?: 0) / 4)).put("total", JSONObject().put("totalTokens", tokens)))
    }
    fun messageJson(m: Message) = JSONObject().put("id", m.id).put("role", m.role).put("text", m.text).put("createdAt", m.at)
        .put("clientRequestId", m.clientRequestId).put("jobId", m.jobId).put("attachments", JSONArray(m.attachments.map { it.json() }))
    fun itemJson(q: QueueItem) = JSONObject().put("id", q.id).put("sessionId", q.sessionId).put("message", q.message)
        .put("createdAt", q.createdAt).put("state", q.state).put("error", q.error).put("predecessorJobId", q.predecessorJobId)
        .put("clientRequestId", q.clientRequestId).put("jobId", q.jobId)
    fun jobJson(j: Job) = JSONObject().put("id", j.id).put("type", "codex").put("engine", j.engine).put("state", j.state)
        .put("sessionId", j.sessionId).put("progress", j.progress).put("liveText", j.liveText.toString()).put("error", j.error)
        .put("actions", JSONArray(j.actions)).put("plan", JSONArray(j.plan)).put("recoverable", j.state in setOf("cancelled", "failed"))
        .put("retryOf", j.retryOf).put("startedAt", j.startedAt).put("finishedAt", j.finishedAt)
    fun agentJson(a: Agent) = JSONObject().put("id", a.id).put("name", "Agent Codex").put("mission", a.mission).put("state", a.state)
        .put("sessionId", a.sessionId).put("startedAt", a.startedAt).put("lastActivityAt", a.lastActivityAt).put("finishedAt", a.finishedAt)
        .put("comments", JSONArray(a.comments)).put("actions", JSONArray(a.actions)).put("files", JSONArray()).put("result", a.result)
    fun questionJson(q: Question): JSONObject {
        val base = JSONObject().put("id", q.id).put("kind", q.kind).put("engine", "codex").put("state", q.state)
            .put("sessionId", q.sessionId).put("jobId", q.jobId).put("prompt", q.prompt)
        return if (q.kind == "approval") base.put("title", "Autorisation demandée").put("options", JSONArray()
            .put(JSONObject().put("label", "Autoriser").put("value", "accept").put("recommended", true))
            .put(JSONObject().put("label", "Refuser").put("value", "decline")))
        else base.put("title", "Question de Codex").put("questions", JSONArray().put(JSONObject().put("id", "${q.id}-0")
            .put("header", "Précision").put("question", q.prompt).put("options", JSONArray(listOf("Continuer", "Résumer"))).put("isOther", true)))
    }
    fun computerJson(c: Computer) = JSONObject().put("id", c.id).put("name", c.name).put("group", c.group).put("online", c.online)
        .put("lastSeenAt", c.lastSeenAt).put("screenEnabled", c.screenEnabled).put("screenUpdatedAt", c.screenUpdatedAt).put("meshManaged", c.meshManaged)
        .put("metrics", if (!c.online) JSONObject() else JSONObject().put("cpuPercent", Metrics.cpuPercent()).put("ramPercent", Metrics.memoryPercent())
            .put("diskFreeBytes", Metrics.diskFree()).put("uptimeSeconds", Metrics.uptimeSeconds()).put("nodeClientsState", "not_configured"))
        .put("transfers", JSONArray(c.transfers.map { t -> JSONObject().put("id", t.id).put("filename", t.filename).put("state", t.state)
            .put("size", t.size).put("bytesReceived", t.bytesReceived).put("error", t.error) }))
    fun wakeJson(w: Wake) = JSONObject().put("id", w.id).put("sessionId", w.sessionId).put("jobId", w.jobId).put("action", w.action)
        .put("state", w.state).put("dueAt", w.dueAt).put("createdAt", w.createdAt).put("lastError", w.error)

    // ---- sessions ----

    @Synchronized fun createSession(body: JSONObject): Session {
        val ws = body.optString("workspace").ifBlank { workspaces[0].id }
        if (workspaces.none { it.id == ws }) throw ApiError(400, "Dossier de travail inconnu : $ws")
        val provider = body.optString("provider").ifBlank { "codex" }
        val s = Session(newId("s"), ws, body.optString("title").trim(), provider,
            (if (provider == "claude") body.optString("claudeModel") else body.optString("model")).ifBlank { "gpt-5-codex" },
            (if (provider == "claude") body.optString("claudeEffort") else body.optString("effort")).ifBlank { "medium" },
            body.optString("permissionMode").ifBlank { "autonomous" })
        sessions[s.id] = s
        event("session.created", s.id)
        return s
    }

    @Synchronized fun session(id: String) = sessions[id] ?: throw ApiError(404, "Session introuvable.", "NOT_FOUND")

    @Synchronized fun patchSession(id: String, body: JSONObject): Session = session(id).also { s ->
        body.optString("title").trim().takeIf { it.isNotEmpty() }?.let { s.title = it }
        if (body.has("pinned")) s.pinned = body.optBoolean("pinned")
        body.optString("model").takeIf { it.isNotBlank() }?.let { s.model = it }
        body.optString("effort").takeIf { it.isNotBlank() }?.let { s.effort = it }
        body.optString("permissionMode").takeIf { it.isNotBlank() }?.let { s.permissionMode = it }
        s.updatedAt = now(); event("session.updated", s.id)
    }

    @Synchronized fun sessionAction(id: String, action: String): Session = session(id).also { s ->
        when (action) {
            "archive" -> { if (s.protected) throw ApiError(409, "Cette session est protégée."); activeJob(s.id)?.let { cancel(it) }; s.archived = true }
            "restore" -> s.archived = false
            else -> throw ApiError(404, "Action inconnue : $action")
        }
        s.updatedAt = now(); event("session.updated", s.id, payload = JSONObject().put("action", action))
    }

    // ---- messages, queue and jobs ----

    /** A message sent to a session (routes messages and message-queue): runs now, or waits behind the running job. */
    @Synchronized fun post(sessionId: String, text: String, clientRequestId: String, files: List<StoredFile>, fields: Map<String, String>): QueueItem {
        var target = session(sessionId)
        if (text.isBlank() && files.isEmpty()) throw ApiError(400, "Message vide.")
        queue.firstOrNull { it.clientRequestId == clientRequestId && clientRequestId.isNotBlank() }?.let { return it }
        fields["model"]?.takeIf { it.isNotBlank() }?.let { target.model = it }
        fields["effort"]?.takeIf { it.isNotBlank() && fields["temporaryEffort"] != "true" }?.let { target.effort = it }
        fields["permissionMode"]?.takeIf { it.isNotBlank() }?.let { target.permissionMode = it }
        if (target.systemRole == "agent-x") {
            // Agent X hands the work to a worker session in the chosen folder.
            val ws = fields["workspace"]?.takeIf { w -> workspaces.any { it.id == w } } ?: workspaces[0].id
            target = Session(newId("s"), ws, text.words(6), "codex", target.model, target.effort, target.permissionMode, orchestratedBy = "agent-x")
            sessions[target.id] = target
            event("session.created", target.id)
        }
        if (target.title.isBlank()) target.title = text.words(6).ifBlank { "Session" }
        val item = QueueItem(newId("q"), target.id, text, clientRequestId, files)
        queue += item
        target.archived = false; target.updatedAt = now(); lastSessionId = target.id
        val running = activeJob(target.id)
        if (running != null) { item.predecessorJobId = running.id; event("queue.updated", target.id) } else start(item)
        return item
    }

    private fun start(item: QueueItem, retryOf: String? = null) {
        val s = session(item.sessionId)
        val job = Job(newId("job"), s.id, s.provider, item.message, retryOf)
        jobs[job.id] = job
        item.state = "dispatched"; item.jobId = job.id
        if (retryOf == null) msgs(s.id) += Message(newId("m"), "user", item.message, now(), item.clientRequestId, job.id, item.attachments)
        job.reply = reply(s, job, item.attachments)
        job.plan += listOf("Lire la demande", "Préparer la réponse", "Publier la réponse")
        event("message.created", s.id, job.id)
        event("job.updated", s.id, job.id, JSONObject().put("state", job.state))
        later(400) {
            if (job.state != "queued") return@later
            job.state = "running"; job.startedAt = now(); job.progress = "Lecture de la demande"; job.actions += "Lecture de la demande"
            agents += Agent(newId("agent"), s.id, job.id, job.request.words(12))
            event("job.updated", s.id, job.id, JSONObject().put("state", job.state))
            later(300) { step(job) }
        }
    }

    /** Streams the reply a few words at a time; a request ending in "?" (or starting with "!") stops once to ask. */
    private fun step(job: Job) {
        if (job.state != "running") return
        val s = session(job.sessionId)
        if (!job.asked && job.sent >= job.reply.length / 2 && (job.request.trim().endsWith("?") || job.request.trim().startsWith("!"))) {
            job.asked = true; job.state = "waiting_input"; job.progress = "En attente de ta réponse"
            val approval = job.request.trim().startsWith("!")
            val q = Question(newId("qst"), s.id, job.id, if (approval) "approval" else "user_input",
                if (approval) "Autoriser l’action « ${job.request.trim().removePrefix("!").trim().words(12)} » ?" else "Quelle suite donner à « ${job.request.words(12)} » ?")
            questions += q
            event("question.created", s.id, job.id, JSONObject().put("questionId", q.id))
            return
        }
        var end = job.sent
        repeat(3) { end = job.reply.indexOf(' ', end + 1).let { if (it < 0) job.reply.length else it } }
        val delta = job.reply.substring(job.sent, end)
        job.sent = end; job.liveText.append(delta); job.progress = "Rédaction de la réponse"
        agents.lastOrNull { it.jobId == job.id }?.lastActivityAt = now()
        event("assistant.delta", s.id, job.id, JSONObject().put("delta", delta).put("liveText", job.liveText.toString()))
        if (job.sent < job.reply.length) later(150) { step(job) } else later(200) { finish(job) }
    }

    private fun finish(job: Job) {
        val s = session(job.sessionId)
        job.state = "completed"; job.finishedAt = now(); job.progress = "Terminé"; job.actions += "Réponse publiée"
        msgs(s.id) += Message(newId("m"), "assistant", job.reply, now(), null, job.id)
        repliedChars += job.reply.length
        agents.filter { it.jobId == job.id }.forEach { it.state = "completed"; it.finishedAt = now(); it.result = job.reply.replace(Regex("[*`>]"), "").words(20) }
        s.updatedAt = now(); s.unread += 1
        event("message.created", s.id, job.id)
        event("job.updated", s.id, job.id, JSONObject().put("state", job.state))
        next(s.id)
    }

    private fun next(sessionId: String) {
        if (activeJob(sessionId) != null) return
        queue.firstOrNull { it.sessionId == sessionId && it.state == "queued" }?.let { it.predecessorJobId = null; start(it) }
    }

    /** What a job answers: an account of what it received. */
    private fun reply(s: Session, job: Job, files: List<StoredFile>): String = buildString {
        val ws = workspaces.firstOrNull { it.id == s.workspace }
        val text = job.request.trim()
        append("Demande reçue dans **${ws?.name ?: s.workspace}** (`${ws?.root ?: "?"}`).\n\n")
        append("- Mots : ${text.split(Regex("\\s+")).count { it.isNotBlank() }}\n")
        append("- Caractères : ${text.length}\n")
        append("- Modèle : ${s.model ?: "par défaut"}, effort ${s.effort ?: "par défaut"}, mode ${s.permissionMode}\n")
        files.forEach { append("- Pièce jointe : ${it.name} (${it.mime}, ${it.bytes.size} octets)\n") }
        if (job.retryOf != null) append("- Reprise du travail ${job.retryOf}\n")
        append("\n> ${text.replace("\n", "\n> ")}\n\nCe stand-in n’exécute aucun agent : il renvoie ce qu’il a reçu.")
    }

    @Synchronized fun retry(sessionId: String, itemId: String): QueueItem {
        val item = queue.firstOrNull { it.id == itemId && it.sessionId == sessionId } ?: throw ApiError(404, "Message introuvable dans la file.")
        if (item.state == "failed") { item.state = "queued"; item.error = null }
        event("queue.updated", sessionId); next(sessionId)
        return item
    }

    @Synchronized fun deleteQueued(sessionId: String, itemId: String) {
        if (!queue.removeIf { it.id == itemId && it.sessionId == sessionId && it.state != "dispatched" }) throw ApiError(404, "Message introuvable dans la file.")
        event("queue.updated", sessionId)
    }

    @Synchronized fun jobAction(id: String, action: String, message: String, clientRequestId: String) {
        val job = jobs[id] ?: throw ApiError(404, "Travail introuvable.")
        when (action) {
            "cancel" -> if (job.state in ACTIVE) cancel(job) else throw ApiError(409, "Ce travail est déjà terminé.")
            "resume" -> {
                if (job.state in ACTIVE) throw ApiError(409, "Ce travail est déjà en cours.")
                start(QueueItem(newId("q"), job.sessionId, job.request, clientRequestId, emptyList()).also { queue += it }, retryOf = job.id)
            }
            "steer" -> {
                if (job.state !in ACTIVE) throw ApiError(409, "Ce travail est terminé.")
                msgs(job.sessionId) += Message(newId("m"), "user", message, now(), clientRequestId, job.id)
                event("message.created", job.sessionId, job.id)
                resumeWith(job, "Consigne reçue en cours de route : « $message ».")
            }
            else -> throw ApiError(404, "Action inconnue : $action")
        }
    }

    private fun resumeWith(job: Job, note: String) {
        job.reply += "\n\n$note"
        questions.filter { it.jobId == job.id && it.state == "pending" }.forEach { it.state = "answered" }
        if (job.state == "waiting_input") { job.state = "running"; later(150) { step(job) } }
        event("job.updated", job.sessionId, job.id, JSONObject().put("state", job.state))
    }

    private fun cancel(job: Job) {
        job.state = "cancelled"; job.finishedAt = now(); job.progress = "Arrêté"
        agents.filter { it.jobId == job.id && it.state == "running" }.forEach { it.state = "cancelled"; it.finishedAt = now() }
        questions.filter { it.jobId == job.id && it.state == "pending" }.forEach { it.state = "cancelled" }
        msgs(job.sessionId) += Message(newId("m"), "system", "Travail arrêté après ${job.liveText.length} caractère(s) de réponse.", now(), null, job.id)
        event("job.updated", job.sessionId, job.id, JSONObject().put("state", job.state))
        next(job.sessionId)
    }

    @Synchronized fun agentAction(id: String, action: String, message: String) {
        val agent = agents.firstOrNull { it.id == id } ?: throw ApiError(404, "Agent introuvable.")
        when (action) {
            "cancel" -> { agent.state = "cancelled"; agent.finishedAt = now() }
            "steer" -> { agent.comments += "Consigne : $message"; agent.lastActivityAt = now() }
            else -> throw ApiError(404, "Action inconnue : $action")
        }
        event("agent.updated", agent.sessionId, agent.jobId)
    }

    @Synchronized fun answer(id: String, body: JSONObject) {
        val q = questions.firstOrNull { it.id == id && it.state == "pending" } ?: throw ApiError(404, "Question introuvable ou déjà traitée.")
        val answers = body.optJSONObject("answers")
        val text = answers?.let { a -> a.keys().asSequence().joinToString("; ") { k -> a.optJSONArray(k)?.join(", ")?.replace("\"", "") ?: "" } }
            ?: body.optString("answer")
        val job = jobs.getValue(q.jobId)
        if (q.kind == "approval" && text == "decline") {
            job.reply = job.reply.substring(0, job.sent)
            resumeWith(job, "Action refusée : rien n’a été fait.")
        } else resumeWith(job, "Réponse reçue : « $text ».")
    }

    // ---- Agent X and In-Flow ----

    @Synchronized fun dashboard(scope: String?): JSONObject {
        val cards = sessions.values.filter { !it.archived && if (scope == "inflow") it.remoteId != null else it.orchestratedBy == "agent-x" }.map { s ->
            val job = lastJob(s.id); val active = job?.state in ACTIVE
            val q = questions.firstOrNull { it.sessionId == s.id && it.state == "pending" }
            JSONObject().put("id", "card-${s.id}").put("sessionId", s.id).put("kind", "session").put("provider", s.provider)
                .put("jobId", job?.id).put("title", s.title).put("workspace", s.workspace).put("state", job?.state ?: "idle")
                .put("stage", job?.progress ?: "").put("progress", job?.liveText?.takeLast(160)?.toString() ?: "")
                .put("canStop", active).put("canDismiss", !active).put("terminal", job != null && !active)
                .put("sessionStartedAt", s.createdAt).put("startedAt", job?.startedAt).put("finishedAt", job?.finishedAt).put("updatedAt", s.updatedAt)
                .put("latestMessage", msgs(s.id).lastOrNull { it.role == "assistant" }?.text?.words(30) ?: "")
                .put("question", q?.let { JSONObject().put("id", it.id).put("title", "Question").put("prompt", it.prompt) })
        }
        val archivable = cards.filter { it.optBoolean("terminal") }.map { it.getString("sessionId") }
        val busy = sessions.values.filter { s -> !s.archived && activeJob(s.id) != null }
        return JSONObject().put("dashboard", JSONObject().put("agentXSessionId", "agent-x")
            .put("capacity", JSONObject().put("total", 4).put("reservedForAgentX", 1).put("maxWorkers", 3)
                .put("activeWorkers", busy.count { it.orchestratedBy == "agent-x" }).put("activeSessions", busy.size)
                .put("queuedWorkers", queue.count { it.state == "queued" }).put("activeClaude", busy.count { it.provider == "claude" })
                .put("activeCodex", busy.count { it.provider != "claude" }).put("openSessions", sessions.values.count { !it.archived }))
            .put("cards", JSONArray(cards)).put("pendingQuestionCount", questions.count { it.state == "pending" })
            .put("archivableCount", archivable.size).put("archivableSessionIds", JSONArray(archivable)).put("updatedAt", now()))
    }

    @Synchronized fun proposals(instruction: String): JSONObject {
        val named = workspaces.filter { instruction.contains(it.name, ignoreCase = true) }
        return JSONObject().put("plan", JSONObject().put("direct", named.size == 1).put("multiple", named.size > 1)
            .put("selectedWorkspaceIds", JSONArray(named.map { it.id }))
            .put("suggestions", JSONArray(workspaces.map { workspaceJson(it) }))
            .put("roots", JSONArray().put(JSONObject().put("key", "/srv/projets").put("label", "Projets"))))
    }

    @Synchronized fun createWorkspace(root: String, name: String): Workspace {
        if (name.isBlank()) throw ApiError(400, "Nom de dossier manquant.")
        val ws = Workspace("local:${name.trim()}", name.trim(), root.trimEnd('/') + "/" + name.trim(), root)
        if (workspaces.none { it.id == ws.id }) workspaces += ws
        event("workspaces.updated")
        return workspaces.first { it.id == ws.id }
    }

    @Synchronized fun archiveCompleted(): Int = sessions.values.filter { it.orchestratedBy == "agent-x" && !it.archived && lastJob(it.id)?.state !in ACTIVE }
        .onEach { it.archived = true; event("session.updated", it.id) }.size

    @Synchronized fun dismissCard(sessionId: String): String {
        val s = session(sessionId)
        if (activeJob(s.id) != null) throw ApiError(409, "Ce travail est encore en cours.")
        s.archived = true; event("session.updated", s.id)
        return "archived"
    }

    @Synchronized fun inFlowStatus() = JSONObject().put("status", JSONObject()
        .put("sessionId", sessions.values.lastOrNull { it.remoteId != null && !it.archived }?.id)
        .put("remote", JSONObject().put("host", "inflow.example").put("route", "ssh").put("workspace", "/home/dev")
            .put("reachable", true).put("claudeInstalled", true).put("claudeLoggedIn", true))
        .put("effectiveTarget", "remote").put("diagnostic", JSONObject().put("detail", "Hôte distant simulé par le stand-in."))
        .put("openSessions", sessions.values.count { it.remoteId != null && !it.archived })
        .put("activeSessions", sessions.values.count { it.remoteId != null && activeJob(it.id) != null }))

    @Synchronized fun remoteSessions() = JSONObject().put("items", JSONArray(remotes.map { r ->
        JSONObject().put("sessionId", r.sessionId).put("workspacePath", r.workspacePath).put("workspaceLabel", r.workspaceLabel)
            .put("updatedAt", r.updatedAt).put("sizeBytes", r.sizeBytes).put("attached", r.attached).put("consoleSessionId", r.consoleSessionId)
    }))

    @Synchronized fun attach(remoteId: String): Session {
        val r = remotes.firstOrNull { it.sessionId == remoteId } ?: throw ApiError(404, "Conversation distante introuvable.")
        r.consoleSessionId?.let { id -> return session(id).also { it.archived = false } }
        val s = Session(newId("s"), workspaces[0].id, r.workspaceLabel, "claude", "claude-sonnet", "medium", "autonomous", remoteId = r.sessionId)
        sessions[s.id] = s; r.attached = true; r.consoleSessionId = s.id
        event("session.created", s.id)
        return s
    }

    // ---- computers, wake instructions, voice tools ----

    @Synchronized fun computer(id: String) = computers.firstOrNull { it.id == id } ?: throw ApiError(404, "Poste introuvable.")

    @Synchronized fun computerChanged(c: Computer) { c.lastSeenAt = now(); event("computer.updated", payload = JSONObject().put("computerId", c.id)) }

    /** Screen frames served so far. */
    var framesServed = 0

    /** A PNG of the computer's screen drawn from its state, with the time of the frame; 404 while its screen is off. */
    fun screenFrame(id: String): ByteArray {
        val (name, label) = synchronized(this) { computer(id).takeIf { it.screenEnabled }?.let { framesServed++; it.name to "${it.id} · ${it.group}" } }
            ?: throw ApiError(404, "Écran désactivé sur ce poste.")
        val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
        val image = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0x2E5E8C); g.fillRect(0, 0, 640, 360)
        g.color = Color(0x1E1E1E); g.fillRect(0, 328, 640, 32)
        g.color = Color.WHITE; g.fillRect(80, 60, 480, 220)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 16); g.drawString(time, 520, 350)
        g.color = Color(0x222222); g.font = Font(Font.SANS_SERIF, Font.BOLD, 30); g.drawString(name, 110, 125)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 20); g.drawString(label, 110, 165); g.drawString("Image de $time", 110, 215)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Synchronized fun removeComputer(id: String) { computers.remove(computer(id)); event("computer.updated", payload = JSONObject().put("computerId", id)) }

    @Synchronized fun reboot(c: Computer) {
        c.online = false; computerChanged(c)
        later(3000) { c.online = true; computerChanged(c) }
    }

    @Synchronized fun transfer(computerId: String, sourceUrl: String, filename: String): Transfer {
        val c = computer(computerId)
        val file = files[sourceUrl.substringAfter("/api/v2/files/", "").substringBefore('/')]
        val t = Transfer(newId("tr"), c.id, filename.ifBlank { file?.name ?: "fichier" }, file?.bytes?.size?.toLong() ?: 0L)
        c.transfers += t; computerChanged(c)
        fun tick() { if (t.state !in setOf("queued", "transferring")) return
            t.state = "transferring"; t.bytesReceived = minOf(t.size, t.bytesReceived + maxOf(1, t.size / 4))
            if (t.bytesReceived >= t.size) t.state = "completed" else later(500) { tick() }
            computerChanged(c) }
        later(500) { tick() }
        return t
    }

    @Synchronized fun cancelTransfer(id: String) {
        val c = computers.firstOrNull { c -> c.transfers.any { it.id == id } } ?: throw ApiError(404, "Transfert introuvable.")
        c.transfers.first { it.id == id }.state = "cancelled"; computerChanged(c)
    }

    @Synchronized fun scheduleWake(body: JSONObject): Wake {
        val job = jobs[body.optString("jobId")] ?: throw ApiError(404, "Travail introuvable.")
        val delay = body.optLong("delaySeconds", 30).coerceIn(1, 86_400)
        val w = Wake(newId("wake"), job.sessionId, job.id, body.optString("action", "resume_job"), Instant.now().plusSeconds(delay).toString())
        wakes += w; event("wake.updated", job.sessionId, job.id)
        later(delay * 1000) {
            if (w.state != "scheduled") return@later
            runCatching { if (job.state !in ACTIVE) jobAction(job.id, "resume", "", newId("c")) }
                .onSuccess { w.state = "done" }.onFailure { w.state = "failed"; w.error = it.message }
            event("wake.updated", job.sessionId, job.id)
        }
        return w
    }

    @Synchronized fun cancelWake(id: String) {
        val w = wakes.firstOrNull { it.id == id } ?: throw ApiError(404, "Réveil introuvable.")
        w.state = "cancelled"; event("wake.updated", w.sessionId, w.jobId)
    }

    /** Codex tools of the voice conversations, run against this state. */
    @Synchronized fun voiceTool(body: JSONObject): JSONObject {
        val args = body.optJSONObject("arguments") ?: JSONObject()
        val sessionId = body.optString("sessionId").takeIf { sessions.containsKey(it) } ?: lastSessionId
        val job = sessionId?.let { activeJob(it) ?: lastJob(it) }
        return when (body.optString("name")) {
            "send_to_codex" -> {
                val target = sessionId ?: createSession(JSONObject()).id
                val item = post(target, args.optString("instruction"), body.optString("clientRequestId"), emptyList(), emptyMap())
                JSONObject().put("state", if (item.state == "queued") "queued" else "started").put("active", true).put("sessionId", item.sessionId).put("jobId", item.jobId)
            }
            "read_codex_status" -> JSONObject().put("state", job?.state ?: "idle").put("active", job?.state in ACTIVE)
                .put("progress", job?.progress ?: "").put("lastResult", sessionId?.let { id -> msgs(id).lastOrNull { it.role == "assistant" }?.text?.take(2000) } ?: "")
            "recall_console_memory" -> JSONObject().put("state", "ok").put("active", false).put("memory", sessions.values.filter { !it.archived }
                .joinToString("\n") { s -> "${s.title} (${s.workspace}) : ${msgs(s.id).lastOrNull()?.text?.words(20) ?: "vide"}" })
            "stop_codex_work" -> job?.takeIf { it.state in ACTIVE }?.let { cancel(it); JSONObject().put("state", "cancelled").put("active", false) }
                ?: JSONObject().put("state", "idle").put("active", false)
            else -> JSONObject().put("state", "failed").put("active", false).put("error", "Outil inconnu : ${body.optString("name")}")
        }
    }
}

class ApiError(val status: Int, message: String, val code: String? = null) : Exception(message)

private fun String.words(n: Int): String = trim().split(Regex("\\s+")).take(n).joinToString(" ")
