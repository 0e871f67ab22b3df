package standin

// Stand-in (outside service replaced by a small working substitute) for the console server that the
// app talks to through ConsoleApi (https://console.example): the coding-agent server is not rebuilt
// here. OkHttp's MockWebServer does the HTTP, the event stream (Server-Sent Events over HTTP/2) and
// the WebSockets; the state is in memory (ConsoleState.kt) and changes with the app's requests.
// Requests for api.openai.com and generativelanguage.googleapis.com go to standin.voice.VoiceStandIns.

import java.io.File
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.security.KeyStore
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.internal.http2.Http2Stream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.internal.duplex.DuplexResponseBody
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.BufferedSink
import okio.buffer
import org.json.JSONObject
import standin.voice.VoiceStandIns

/**
 * The stand-in console. [accessCode] is the code the login form takes; [trustedOrigin] is the Origin
 * that mutating requests and the event stream must carry (the app's default).
 */
class ConsoleStandIn(
    val accessCode: String = DEFAULT_CODE,
    private val trustedOrigin: String = "https://console.example",
) {
    val events = EventHub()
    val state = ConsoleState(events::emit)
    private val voice = VoiceStandIns()
    private val logins = ConcurrentHashMap.newKeySet<String>()
    private val server = MockWebServer()
    val traffic = AtomicLong()

    /** Listens with the certificate in [p12] (PKCS12, password changeit) on [host]:[port]. */
    fun start(p12: String = System.getProperty("standin.p12") ?: error("standin.p12 not set"), host: String = "127.0.0.1", port: Int = 443): ConsoleStandIn {
        server.useHttps(handshake(p12).sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName(host), port)
        return this
    }

    fun shutdown() {
        events.close(); state.shutdown()
        runCatching { server.shutdown() }
    }

    private fun handshake(p12: String): HandshakeCertificates {
        val ks = KeyStore.getInstance("PKCS12").apply { File(p12).inputStream().use { load(it, "changeit".toCharArray()) } }
        val alias = ks.aliases().toList().first { ks.isKeyEntry(it) }
        val chain = ks.getCertificateChain(alias).map { it as X509Certificate }
        val held = HeldCertificate(KeyPair(chain[0].publicKey, ks.getKey(alias, "changeit".toCharArray()) as PrivateKey), chain[0])
        return HandshakeCertificates.Builder().heldCertificate(held, *chain.drop(1).toTypedArray()).build()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val host = (request.getHeader("Host") ?: request.getHeader(":authority") ?: "").substringBefore(':')
        if (host == "api.openai.com" || host == "generativelanguage.googleapis.com") return voice.dispatch(request)
        traffic.addAndGet(request.bodySize)
        return try {
            console(Req(request))
        } catch (e: ApiError) {
            error(e.status, e.message ?: "Erreur", e.code)
        } catch (e: org.json.JSONException) {
            error(400, "JSON invalide : ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, e.toString())
        }
    }

    /** The parts of a request the routes read. */
    private class Req(val raw: RecordedRequest) {
        val method = raw.method ?: "GET"
        val url = raw.requestUrl!!
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val bytes: ByteArray = raw.body.readByteArray()
        val h2 = raw.headers.names().any { it.startsWith(":") }
        val json: JSONObject by lazy { String(bytes).let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        fun q(name: String) = url.queryParameter(name)
        fun header(name: String) = raw.getHeader(name)
        fun on(m: String, pattern: String): List<String>? {
            val parts = pattern.split('/')
            if (m != method || parts.size != segments.size) return null
            val caps = mutableListOf<String>()
            for (i in parts.indices) if (parts[i] == "*") caps += segments[i] else if (parts[i] != segments[i]) return null
            return caps
        }
    }

    private fun json(body: JSONObject, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setHeader("Cache-Control", "no-store")
        .setBody(body.toString().also { traffic.addAndGet(it.length.toLong()) })
    private fun error(status: Int, message: String, code: String? = null) = json(JSONObject().put("error", message).put("code", code), status)
    private fun ok() = json(JSONObject().put("ok", true))
    private fun items(list: List<JSONObject>, next: String? = null) = json(JSONObject().put("items", org.json.JSONArray(list)).put("nextCursor", next))
    private fun bytes(data: ByteArray, mime: String) = MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(data))

    private fun console(r: Req): MockResponse {
        if (r.method !in setOf("GET", "HEAD") || r.segments.lastOrNull() == "stream") {
            if (r.header("Origin") != trustedOrigin) return error(403, "Origine refusée : ${r.header("Origin")}", "BAD_ORIGIN")
        }
        r.on("POST", "api/login")?.let {
            if (r.json.optString("token") != accessCode) return error(401, "Code d’accès invalide.", "INVALID_TOKEN")
            val token = UUID.randomUUID().toString()
            logins += token
            return json(JSONObject().put("ok", true)).addHeader("Set-Cookie", "codex_session=$token; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=2592000")
        }
        val cookie = r.raw.headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("codex_session=") }?.substringAfter('=')
        if (cookie == null || cookie !in logins) return error(401, "Connexion requise.", "UNAUTHENTICATED")
        val s = state
        r.on("POST", "api/logout")?.let {
            logins -= cookie
            return ok().addHeader("Set-Cookie", "codex_session=; Path=/; Secure; HttpOnly; Max-Age=0")
        }
        r.on("GET", "api/status")?.let {
            return json(synchronized(s) {
                JSONObject().put("authenticated", true).put("server", "stand-in")
                    .put("capabilities", JSONObject().put("providers", JSONObject().put("codex", true).put("claude", true).put("duo", false)))
                    .put("preferences", JSONObject().put("lastSessionId", s.lastSessionId))
                    .put("workspaces", org.json.JSONArray(s.workspaces.map { s.workspaceJson(it) }))
            })
        }
        r.on("GET", "api/v2/projects")?.let { return items(synchronized(s) { s.workspaces.map { s.workspaceJson(it) } }) }
        r.on("POST", "api/workspaces")?.let { return json(JSONObject().put("workspace", s.workspaceJson(s.createWorkspace(r.json.optString("root"), r.json.optString("name"))))) }
        r.on("GET", "api/v2/models")?.let { return items(MODELS) }
        r.on("GET", "api/v2/events/stream")?.let { return stream(r) }

        // sessions, messages, queue
        r.on("GET", "api/v2/sessions")?.let {
            val archived = r.q("archived") ?: "all"
            val list = synchronized(s) {
                s.sessions.values.filter { x ->
                    (r.q("workspace") == null || x.workspace == r.q("workspace")) &&
                        (archived == "all" || x.archived == (archived == "true")) &&
                        (r.q("search") == null || x.title.contains(r.q("search")!!, ignoreCase = true))
                }.sortedByDescending { java.time.Instant.parse(it.updatedAt) }.map { s.sessionJson(it) }
            }
            return page(list, r)
        }
        r.on("POST", "api/v2/sessions")?.let { return json(JSONObject().put("session", s.sessionJson(s.createSession(r.json)))) }
        r.on("GET", "api/v2/sessions/*")?.let { (id) -> return json(JSONObject().put("session", s.sessionJson(s.session(id)))) }
        r.on("PATCH", "api/v2/sessions/*")?.let { (id) -> return json(JSONObject().put("session", s.sessionJson(s.patchSession(id, r.json)))) }
        r.on("GET", "api/v2/sessions/*/messages")?.let { (id) ->
            val all = synchronized(s) { s.session(id); s.messages[id].orEmpty().map { s.messageJson(it) } }
            val limit = (r.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
            val end = (r.q("cursor")?.toIntOrNull() ?: all.size).coerceIn(0, all.size)
            val start = (end - limit).coerceAtLeast(0)
            return items(all.subList(start, end), if (start > 0) start.toString() else null)
        }
        r.on("GET", "api/v2/sessions/*/message-queue")?.let { (id) ->
            return items(synchronized(s) { s.queue.filter { it.sessionId == id && it.state != "dispatched" }.map { s.itemJson(it) } })
        }
        r.on("DELETE", "api/v2/sessions/*/message-queue/*")?.let { (sid, item) -> s.deleteQueued(sid, item); return ok() }
        r.on("POST", "api/v2/sessions/*/message-queue/*/retry")?.let { (sid, item) -> return json(JSONObject().put("item", s.itemJson(s.retry(sid, item)))) }
        r.on("POST", "api/v2/sessions/*/*")?.let { (id, action) ->
            if (action != "messages" && action != "message-queue") return json(JSONObject().put("session", s.sessionJson(s.sessionAction(id, action))))
            val fields = mutableMapOf<String, String>()
            val files = mutableListOf<StoredFile>()
            val boundary = r.header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            if (boundary != null) {
                MultipartReader(Buffer().write(r.bytes), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                        val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                        if (filename == null) fields[name] = part.body.readUtf8()
                        else files += StoredFile(UUID.randomUUID().toString().take(12), filename.substringAfterLast('/'),
                            part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                    }
                }
            } else r.json.keys().forEach { k -> fields[k] = r.json.get(k).toString() }
            synchronized(s) { files.forEach { s.files[it.id] = it } }
            val item = s.post(id, fields["message"].orEmpty(), fields["clientRequestId"].orEmpty(), files, fields)
            return json(JSONObject().put("item", s.itemJson(item)))
        }

        // jobs, agents, questions
        r.on("GET", "api/v2/jobs")?.let {
            return items(synchronized(s) { s.jobs.values.filter { r.q("sessionId") == null || it.sessionId == r.q("sessionId") }.reversed().take(100).map { s.jobJson(it) } })
        }
        r.on("POST", "api/v2/jobs/*/*")?.let { (id, action) ->
            s.jobAction(id, action, r.json.optString("message"), r.json.optString("clientRequestId")); return ok()
        }
        r.on("GET", "api/v2/agents")?.let { return items(synchronized(s) { s.agents.filter { r.q("session") == null || it.sessionId == r.q("session") }.map { s.agentJson(it) } }) }
        r.on("POST", "api/v2/agents/*/*")?.let { (id, action) -> s.agentAction(id, action, r.json.optString("message")); return ok() }
        r.on("GET", "api/v2/questions")?.let {
            return items(synchronized(s) {
                s.questions.filter { (r.q("session") == null || it.sessionId == r.q("session")) && (r.q("state") == null || it.state == r.q("state")) }.map { s.questionJson(it) }
            })
        }
        r.on("POST", "api/v2/questions/*/answer")?.let { (id) -> s.answer(id, r.json); return ok() }
        r.on("GET", "api/v2/wake-instructions")?.let { return items(synchronized(s) { s.wakes.reversed().map { s.wakeJson(it) } }) }
        r.on("POST", "api/v2/wake-instructions")?.let { return json(JSONObject().put("item", s.wakeJson(s.scheduleWake(r.json)))) }
        r.on("POST", "api/v2/wake-instructions/*/cancel")?.let { (id) -> s.cancelWake(id); return ok() }

        // Agent X and In-Flow
        r.on("GET", "api/v2/agent-x/dashboard")?.let { return json(s.dashboard(r.q("scope"))) }
        r.on("POST", "api/v2/agent-x/workspace-proposals")?.let { return json(s.proposals(r.json.optString("instruction"))) }
        r.on("POST", "api/v2/agent-x/archive-completed")?.let { return json(JSONObject().put("archived", s.archiveCompleted())) }
        r.on("POST", "api/v2/agent-x/cards/*/dismiss")?.let { (id) -> return json(JSONObject().put("action", s.dismissCard(id))) }
        r.on("GET", "api/v2/inflow-claude/status")?.let { return json(s.inFlowStatus()) }
        r.on("GET", "api/v2/inflow-claude/remote-sessions")?.let { return json(s.remoteSessions()) }
        r.on("POST", "api/v2/inflow-claude/attach")?.let { return json(JSONObject().put("session", s.sessionJson(s.attach(r.json.optString("sessionId"))))) }

        // computers
        r.on("GET", "api/v2/computers")?.let { return items(synchronized(s) { s.computers.map { s.computerJson(it) } }) }
        r.on("PATCH", "api/v2/computers/*")?.let { (id) ->
            synchronized(s) { s.computer(id).apply { name = r.json.optString("name", name); group = r.json.optString("group", group) }.also { s.computerChanged(it) } }
            return ok()
        }
        r.on("DELETE", "api/v2/computers/*")?.let { (id) ->
            if (r.json.optString("confirm") != id) return error(400, "Confirmation manquante.")
            s.removeComputer(id)
            return ok()
        }
        r.on("POST", "api/v2/computers/*/reboot")?.let { (id) ->
            if (!r.json.optBoolean("confirm")) return error(400, "Confirmation manquante.")
            s.reboot(s.computer(id)); return ok()
        }
        r.on("POST", "api/v2/computers/*/screen")?.let { (id) ->
            synchronized(s) { s.computer(id).apply { screenEnabled = r.json.optBoolean("enabled"); screenUpdatedAt = java.time.Instant.now().toString() }.also { s.computerChanged(it) } }
            return ok()
        }
        r.on("GET", "api/v2/computers/*/screen/frame")?.let { (id) -> return bytes(s.screenFrame(id), "image/png") }
        r.on("POST", "api/v2/computers/*/control-session")?.let { (id) ->
            s.computer(id)
            // The address is built from the computer id and a fresh random UUID, so each call
            // gives a new one, and no remote-control session is set up behind it.
            return json(JSONObject().put("url", "https://control.example/mesh/$id?session=${UUID.randomUUID()}"))
        }
        r.on("POST", "api/v2/computers/transfers")?.let {
            val t = s.transfer(r.json.optString("computerId"), r.json.optString("sourceUrl"), r.json.optString("filename"))
            return json(JSONObject().put("transfer", JSONObject().put("id", t.id).put("state", t.state)))
        }
        r.on("POST", "api/v2/computers/transfers/*/cancel")?.let { (id) -> s.cancelTransfer(id); return ok() }

        // server, billing, update, files
        r.on("GET", "api/v2/system/metrics")?.let { return json(metrics()) }
        r.on("GET", "api/v2/openai-billing/summary")?.let { return json(billing()) }
        r.on("GET", "api/v2/native-app/update")?.let {
            val code = s.updateVersion
            if (code <= 0) return json(JSONObject())
            val sha = java.security.MessageDigest.getInstance("SHA-256").digest(s.updateBytes).joinToString("") { "%02x".format(it) }
            return json(JSONObject().put("update", JSONObject().put("versionCode", code).put("versionName", "stand-in $code")
                .put("size", s.updateBytes.size).put("sha256", sha).put("url", "https://console.example/api/v2/native-app/download/$code.apk")))
        }
        // The path's version is ignored: the same updateBytes are always sent, which matches the
        // size and SHA-256 that the update route reports for the current updateVersion.
        r.on("GET", "api/v2/native-app/download/*")?.let { return bytes(s.updateBytes, "application/vnd.android.package-archive") }
        r.on("GET", "api/v2/files/*/*")?.let { (id) -> val f = synchronized(s) { s.files[id] } ?: return error(404, "Fichier introuvable."); return bytes(f.bytes, f.mime) }

        // dictation and voice
        r.on("GET", "api/v2/dictation/settings")?.let {
            return json(JSONObject().put("available", true).put("realtimeModel", "gpt-live-transcribe").put("settings", synchronized(s) { JSONObject(s.dictationSettings.toString()) }))
        }
        r.on("PATCH", "api/v2/dictation/settings")?.let {
            synchronized(s) { r.json.keys().forEach { k -> s.dictationSettings.put(k, r.json.get(k)) } }
            return json(JSONObject().put("settings", JSONObject(s.dictationSettings.toString())))
        }
        r.on("POST", "api/v2/dictation/finalize")?.let { return json(JSONObject().put("text", r.json.optString("text").trim())) }
        r.on("POST", "api/v2/dictation/client-secret")?.let { return mint("dictation", r) }
        r.on("POST", "api/v2/voice/client-secret")?.let { return mint("voice", r) }
        r.on("POST", "api/v2/gemini-live/client-token")?.let { return mint("gemini", r) }
        r.on("POST", "api/v2/voice/tools")?.let { return json(JSONObject().put("result", s.voiceTool(r.json))) }
        // No speech is recognized here, unlike a transcription service, which returns the spoken
        // words: the reply only echoes the upload's byte count and Content-Type, so any audio,
        // silence included, gives the same kind of text.
        r.on("POST", "api/v2/transcriptions")?.let {
            return json(JSONObject().put("text", "Note vocale reçue : ${r.bytes.size} octets (${r.header("Content-Type") ?: "audio"})."))
        }
        r.on("POST", "api/v2/direct-voice")?.let {
            val audio = StoredFile(UUID.randomUUID().toString().take(12), "vocal.${r.header("X-Audio-Extension") ?: "m4a"}", r.header("Content-Type") ?: "audio/mp4", r.bytes)
            val item = synchronized(s) {
                s.files[audio.id] = audio
                val target = r.q("sessionId")?.takeIf { s.sessions.containsKey(it) }
                    ?: s.createSession(JSONObject().put("workspace", r.q("workspace")).put("provider", r.q("provider")).put("model", r.q("model"))
                        .put("effort", r.q("effort")).put("permissionMode", r.q("permissionMode"))).id
                s.post(target, "Note vocale reçue (${r.bytes.size} octets).", r.q("clientRequestId").orEmpty(), listOf(audio), emptyMap())
            }
            return json(JSONObject().put("session", s.sessionJson(s.session(item.sessionId))).put("queued", item.state == "queued").put("item", s.itemJson(item)))
        }
        return error(404, "Route inconnue du stand-in : ${r.method} ${r.url.encodedPath}", "NOT_FOUND")
    }

    private fun page(list: List<JSONObject>, r: Req): MockResponse {
        val from = (r.q("cursor")?.toIntOrNull() ?: 0).coerceIn(0, list.size)
        val to = (from + (r.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)).coerceAtMost(list.size)
        return items(list.subList(from, to), if (to < list.size) to.toString() else null)
    }

    private fun mint(kind: String, r: Req) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(voice.mint(kind, String(r.bytes)))

    private var lastSample = System.nanoTime() to 0L
    @Synchronized private fun metrics(): JSONObject {
        val now = System.nanoTime(); val bytes = traffic.get()
        // Both network directions report this one figure. It is request-body bytes plus JSON reply
        // bytes added to traffic since the previous call, divided by the seconds elapsed; for
        // example, 50 000 bytes over 2 s gives 25 000. Binary replies, event streams and
        // voice-host requests are never counted, so unlike interface counters it measures only
        // this server's JSON exchange.
        val rate = ((bytes - lastSample.second) * 1_000_000_000L / maxOf(1L, now - lastSample.first))
        lastSample = now to bytes
        return JSONObject().put("cpu", JSONObject().put("percent", Metrics.cpuPercent()))
            .put("memory", JSONObject().put("percent", Metrics.memoryPercent()).put("used", Metrics.memoryUsed()).put("total", Metrics.memoryTotal()))
            .put("network", JSONObject().put("receiveBytesPerSecond", rate).put("transmitBytesPerSecond", rate))
            .put("uptimeSeconds", Metrics.uptimeSeconds()).put("sampledAt", java.time.Instant.now().toString())
            .put("health", JSONObject().put("critical", false).put("level", "ok").put("title", "Stand-in")
                .put("message", "Machine locale du stand-in.").put("sampledAt", java.time.Instant.now().toString()))
    }

    /** Spend as if each character of the replies cost a little. */
    private fun billing(): JSONObject {
        val amount = synchronized(state) { state.repliedChars } / 100_000.0
        val month = java.time.LocalDate.now().withDayOfMonth(1)
        return JSONObject().put("configured", true).put("available", true).put("billingMode", "usage-based")
            .put("month", JSONObject().put("amount", amount).put("currency", "usd").put("start", month.toString()).put("end", month.plusMonths(1).toString()))
            .put("today", JSONObject().put("amount", amount).put("currency", "usd").put("start", java.time.LocalDate.now().toString()).put("end", java.time.LocalDate.now().plusDays(1).toString()))
            .put("creditStatus", "not_exposed_by_api").put("updatedAt", java.time.Instant.now().toString())
    }

    /** Server-Sent Events: over HTTP/2 a stream that stays open; over HTTP/1.1 what comes within 20 s. */
    private fun stream(r: Req): MockResponse {
        val queue = events.subscribe(r.header("Last-Event-ID")?.toLongOrNull())
        val response = MockResponse().setHeader("Content-Type", "text/event-stream").setHeader("Cache-Control", "no-cache")
        if (!r.h2) {
            val out = Buffer()
            // Over HTTP/1.1 the whole body is built before the reply is sent. It waits up to 20 s
            // for a first event, then takes only what is already queued and closes. Unlike a live
            // event stream, the client gets its events in one batch and must reconnect. If no
            // event comes within 20 s, the body holds only the closing comment line.
            generateSequence(queue.poll(20, TimeUnit.SECONDS)) { queue.poll() }.filter { it !== EventHub.CLOSED }.forEach { out.writeUtf8(sse(it)) }
            events.unsubscribe(queue)
            return response.setBody(out.writeUtf8(": fin\n\n"))
        }
        return response.removeHeader("Content-Length").setBody(object : DuplexResponseBody {
            override fun onRequest(request: RecordedRequest, http2Stream: Http2Stream) {
                val sink: BufferedSink = http2Stream.getSink().buffer()
                try {
                    sink.writeUtf8(": ouvert\n\n").flush()
                    while (true) {
                        val event = queue.poll(15, TimeUnit.SECONDS)
                        if (event === EventHub.CLOSED) break
                        sink.writeUtf8(if (event == null) ": keep-alive\n\n" else sse(event)).flush()
                    }
                    sink.close()
                } catch (_: IOException) {
                } finally {
                    events.unsubscribe(queue)
                }
            }
        })
    }

    private fun sse(event: JSONObject) = "id: ${event.get("id")}\ndata: $event\n\n"

    companion object {
        const val DEFAULT_CODE = "demo-code"

        private val MODELS = listOf(
            JSONObject().put("model", "gpt-5-codex").put("displayName", "GPT-5 Codex").put("provider", "codex")
                .put("supportedReasoningEfforts", org.json.JSONArray(listOf("low", "medium", "high"))).put("defaultReasoningEffort", "medium").put("isDefault", true),
            JSONObject().put("model", "gpt-5-codex-mini").put("displayName", "GPT-5 Codex mini").put("provider", "codex")
                .put("supportedReasoningEfforts", org.json.JSONArray(listOf("low", "medium"))).put("defaultReasoningEffort", "low"),
            JSONObject().put("model", "claude-sonnet").put("displayName", "Claude Sonnet").put("provider", "claude")
                .put("supportedReasoningEfforts", org.json.JSONArray(listOf("medium", "high"))).put("defaultReasoningEffort", "medium"),
        )

        /** java -cp … standin.ConsoleStandIn [--code C] [--p12 FILE] [--host H] [--port P] [--update-version N] */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val standIn = ConsoleStandIn(opts["code"] ?: System.getProperty("standin.code") ?: DEFAULT_CODE)
            opts["update-version"]?.toIntOrNull()?.let { standIn.state.updateVersion = it }
            standIn.start(opts["p12"] ?: System.getProperty("standin.p12") ?: error("--p12 missing"), opts["host"] ?: "127.0.0.1", opts["port"]?.toInt() ?: 443)
            println("Stand-in console: https://console.example on ${opts["host"] ?: "127.0.0.1"}:${opts["port"] ?: 443}, access code ${standIn.accessCode}")
            Runtime.getRuntime().addShutdownHook(Thread { standIn.shutdown() })
            Thread.currentThread().join()
        }
    }
}

/** Numbered events, the last 500 kept for Last-Event-ID; one queue per open stream. */
class EventHub {
    private var next = 1L
    private val recent = ArrayDeque<JSONObject>()
    private val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<JSONObject>>()

    @Synchronized fun emit(event: JSONObject) {
        event.put("id", next++)
        recent.addLast(event); if (recent.size > 500) recent.removeFirst()
        listeners.forEach { it.offer(event) }
    }

    @Synchronized fun subscribe(lastId: Long?): LinkedBlockingQueue<JSONObject> = LinkedBlockingQueue<JSONObject>().also { q ->
        if (lastId != null) recent.filter { it.getLong("id") > lastId }.forEach { q.offer(it) }
        listeners += q
    }

    fun unsubscribe(q: LinkedBlockingQueue<JSONObject>) { listeners -= q }
    fun close() { listeners.forEach { it.offer(CLOSED) } }

    companion object { val CLOSED = JSONObject() }
}

/** Readings of the machine the stand-in runs on. */
object Metrics {
    private val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
    private fun finite(v: Double) = if (v.isNaN() || v < 0) 0.0 else v
    fun cpuPercent() = finite(os.cpuLoad * 100)
    fun memoryTotal() = os.totalMemorySize
    fun memoryUsed() = os.totalMemorySize - os.freeMemorySize
    fun memoryPercent() = finite(memoryUsed() * 100.0 / maxOf(1L, memoryTotal()))
    fun diskFree() = File("/").freeSpace
    fun uptimeSeconds() = ManagementFactory.getRuntimeMXBean().uptime / 1000
}
