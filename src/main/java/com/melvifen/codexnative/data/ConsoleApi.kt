/*
 * Exposes the console's HTTP endpoints as suspend functions that return the parsed JSON reply.
 * Each endpoint method builds its URL with url(), sends it through get(), json() or a direct
 * OkHttp call on the IO dispatcher, and passes the response to asJson(), which turns non-2xx codes
 * into ApiException. All calls share one OkHttpClient and its persistent cookie jar, so cookies
 * stored from login() go out with later requests until logout() clears them. Audio uploads use a
 * derived client with longer timeouts. streamEvents() keeps a server-sent event stream open and
 * hands each parsed event to a callback.
 */
package com.melvifen.codexnative.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

private const val DURABLE_SESSION_MS = 10L * 365 * 24 * 60 * 60 * 1000

/**
 * Returns the first AttachmentReadException in this throwable's cause chain, checking the
 * throwable itself first, or null if there is none. For example, an IOException whose cause is an
 * AttachmentReadException returns that cause. Because seen.add returns false for a throwable
 * already visited, a chain that loops back ends the walk instead of spinning forever.
 */
internal fun Throwable.attachmentReadFailure(): AttachmentReadException? {
    // Walk the cause chain; the seen set stops on cyclic causes.
    val seen = mutableSetOf<Throwable>()
    var current: Throwable? = this
    while (current != null && seen.add(current)) {
        if (current is AttachmentReadException) return current
        current = current.cause
    }
    return null
}

/**
 * baseUrl is the root that relative paths resolve against, and it is also handed to the cookie jar
 * together with sessionNamespace. The constructor never parses baseUrl, so a malformed value only
 * fails later, when url() calls toHttpUrl() and it throws IllegalArgumentException.
 */
class ConsoleApi(
  context: Context,
  val baseUrl: String = "https://console.example",
  private val trustedOrigin: String = "https://console.example",
  sessionNamespace: String = "native",
) {
  /**
   * Holding the application context rather than the one passed in keeps an activity from being
   * retained. This context supplies the content resolver for attachment uploads.
   */
  private val appContext = context.applicationContext
  private val cookieJar = PersistentCookieJar(appContext, baseUrl, sessionNamespace)
  /**
   * Used for JSON calls, downloads and the event stream. A callTimeout of 0 turns off the overall
   * limit per call, so the long-lived event stream is bounded only by the 45-second read timeout
   * between reads.
   */
  val client: OkHttpClient = OkHttpClient.Builder()
    .cookieJar(cookieJar)
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .writeTimeout(90, TimeUnit.SECONDS)
    .callTimeout(0, TimeUnit.MILLISECONDS)
    .addInterceptor { chain ->
      val source = chain.request()
      // Accept falls back to JSON only when the caller set none, so the text/event-stream value
      // from streamEvents survives.
      val request = source.newBuilder().apply {
        header("Accept", source.header("Accept") ?: "application/json")
        // Mutating requests and the event stream must carry the trusted origin.
        if (source.method !in setOf("GET", "HEAD") || source.url.encodedPath.endsWith("/events/stream")) {
          // For example, POST /api/login and GET /api/v2/events/stream get this header, while GET
          // /api/status does not.
          header("Origin", trustedOrigin)
        }
      }.build()
      chain.proceed(request)
    }
    .build()
  /**
   * Shares the cookie jar, interceptor and connect timeout of client. It allows 12 minutes per
   * read and 2 per write, so audio uploads and slow replies are not cut off at the shared
   * 45-second read and 90-second write limits.
   */
  private val transcriptionClient: OkHttpClient = client.newBuilder()
    .readTimeout(12, TimeUnit.MINUTES)
    .writeTimeout(2, TimeUnit.MINUTES)
    .build()

  /**
   * An absolute http or https path is used as given and baseUrl is ignored. Any other path
   * replaces baseUrl's whole path, gaining a leading slash if it lacks one. Query entries with a
   * null or blank value are skipped, which is how optional parameters drop out. For example,
   * "api/status" with cursor=null and limit="100" becomes baseUrl's host plus
   * /api/status?limit=100.
   */
  private fun url(path: String, query: Map<String, String?> = emptyMap()): HttpUrl {
    val parsedBase = baseUrl.toHttpUrl()
    val base = when {
      path.startsWith("http://") || path.startsWith("https://") -> path.toHttpUrl()
      else -> {
        parsedBase.newBuilder().encodedPath(if (path.startsWith('/')) path else "/$path").build()
      }
    }
    return base.newBuilder().apply {
      query.forEach { (key, value) -> if (!value.isNullOrBlank()) addQueryParameter(key, value) }
    }.build()
  }

  /**
   * runInterruptible moves the blocking call onto an IO thread and interrupts that thread if the
   * coroutine is cancelled. use closes the response after asJson has read the body.
   */
  private suspend fun execute(request: Request): JSONObject = runInterruptible(Dispatchers.IO) {
    client.newCall(request).execute().use { response -> response.asJson() }
  }

  /**
   * Reads the body once, so it cannot be read again. An empty body, or one that is not a JSON
   * object such as an HTML error page, becomes an empty JSONObject instead of throwing. On a
   * non-2xx status it throws ApiException with the status, the body's code if non-blank, and the
   * error text, falling back to message and then to a fixed text. For example, a 401 with body
   * {"error":"x"} gives status 401, apiCode null and message x. A success may return an empty
   * object.
   */
  private fun Response.asJson(): JSONObject {
    val raw = body?.string().orEmpty()
    val json = runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
      .getOrElse { JSONObject() }
    if (!isSuccessful) {
      throw ApiException(
        status = code,
        apiCode = json.optString("code").takeIf(String::isNotBlank),
        message = json.optString("error", json.optString("message", "La requête a échoué.")),
      )
    }
    return json
  }

  private suspend fun get(path: String, query: Map<String, String?> = emptyMap()): JSONObject {
    return execute(Request.Builder().url(url(path, query)).get().build())
  }

  /**
   * The body is serialised as UTF-8 JSON. Every caller passes POST, PATCH or DELETE, and the
   * default empty object means an action without fields still sends {}.
   */
  private suspend fun json(path: String, method: String, body: JSONObject = JSONObject()): JSONObject {
    val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
    return execute(Request.Builder().url(url(path)).method(method, requestBody).build())
  }

  suspend fun login(token: String): JSONObject = json("/api/login", "POST", JSONObject().put("token", token))
  /**
   * A failed server call is swallowed, so the local cookies are cleared whatever the reply.
   * Clearing happens after the call, so the logout request still carries the stored cookies.
   */
  suspend fun logout() {
    runCatching { json("/api/logout", "POST") }
    cookieJar.clear()
  }
  suspend fun status(): JSONObject = get("/api/status")
  suspend fun projects(): JSONObject = get("/api/v2/projects")
  suspend fun models(): JSONObject = get("/api/v2/models")
  /**
   * archived defaults to all. Passing null drops that parameter entirely, as url() skips null
   * values; null workspace, search and cursor drop out the same way, while limit is always sent.
   */
  suspend fun sessions(
    workspace: String? = null,
    archived: String? = "all",
    search: String? = null,
    cursor: String? = null,
    limit: Int = 100,
  ): JSONObject = get("/api/v2/sessions", mapOf("workspace" to workspace, "archived" to archived, "search" to search, "cursor" to cursor, "limit" to limit.toString()))
  suspend fun session(id: String): JSONObject = get("/api/v2/sessions/$id")
  /**
   * A null cursor leaves the cursor parameter out; limit is always sent.
   */
  suspend fun messages(id: String, cursor: String? = null, limit: Int = 100): JSONObject =
    get("/api/v2/sessions/$id/messages", mapOf("cursor" to cursor, "limit" to limit.toString()))
  /**
   * The queue is always requested with a fixed limit of 200.
   */
  suspend fun messageQueue(id: String): JSONObject =
    get("/api/v2/sessions/$id/message-queue", mapOf("limit" to "200"))
  /**
   * Goes straight to execute() because this DELETE has no body, unlike json(), which always
   * attaches one.
   */
  suspend fun deleteQueuedMessage(sessionId: String, itemId: String): JSONObject =
    execute(Request.Builder().url(url("/api/v2/sessions/$sessionId/message-queue/$itemId")).delete().build())
  suspend fun retryQueuedMessage(sessionId: String, itemId: String): JSONObject =
    json("/api/v2/sessions/$sessionId/message-queue/$itemId/retry", "POST")
  /**
   * The session filter is sent as sessionId here but as session by agents() and questions(). A
   * null id drops the filter in all three.
   */
  suspend fun jobs(sessionId: String? = null): JSONObject = get("/api/v2/jobs", mapOf("sessionId" to sessionId, "limit" to "100"))
  suspend fun agents(sessionId: String? = null): JSONObject = get("/api/v2/agents", mapOf("session" to sessionId))
  suspend fun questions(sessionId: String? = null): JSONObject =
    get("/api/v2/questions", mapOf("session" to sessionId, "state" to "pending"))
  suspend fun agentXDashboard(scope: String? = null): JSONObject =
    get("/api/v2/agent-x/dashboard", mapOf("scope" to scope))
  /**
   * false maps to null, so refresh=true is sent only when refresh is true and the parameter is
   * never sent as false; inFlowRemoteSessions works the same way.
   */
  suspend fun inFlowClaudeStatus(refresh: Boolean = false): JSONObject =
    get("/api/v2/inflow-claude/status", mapOf("refresh" to refresh.takeIf { it }?.let { "true" }))
  suspend fun inFlowRemoteSessions(refresh: Boolean = false): JSONObject =
    get("/api/v2/inflow-claude/remote-sessions", mapOf("refresh" to refresh.takeIf { it }?.let { "true" }))
  suspend fun attachInFlowRemoteSession(sessionId: String): JSONObject =
    json("/api/v2/inflow-claude/attach", "POST", JSONObject().put("sessionId", sessionId))
  suspend fun agentXWorkspaceProposals(instruction: String): JSONObject =
    json("/api/v2/agent-x/workspace-proposals", "POST", JSONObject().put("instruction", instruction))
  suspend fun createWorkspace(root: String, name: String): JSONObject =
    json("/api/workspaces", "POST", JSONObject().put("root", root).put("name", name))
  /**
   * By default each call gets a new UUID from requestId(); a caller can pass its own value
   * instead.
   */
  suspend fun archiveCompleted(clientRequestId: String = requestId()): JSONObject =
    json("/api/v2/agent-x/archive-completed", "POST", JSONObject().put("clientRequestId", clientRequestId))
  suspend fun dismissAgentXCard(sessionId: String): JSONObject =
    json("/api/v2/agent-x/cards/$sessionId/dismiss", "POST", JSONObject().put("clientRequestId", requestId()))
  suspend fun metrics(): JSONObject = get("/api/v2/system/metrics")
  suspend fun openAIBilling(force: Boolean = false): JSONObject =
    get("/api/v2/openai-billing/summary", mapOf("refresh" to force.takeIf { it }?.let { "1" }))
  suspend fun computers(): JSONObject = get("/api/v2/computers")
  /**
   * Both name and group are always sent in the PATCH body.
   */
  suspend fun updateComputer(id: String, name: String, group: String): JSONObject =
    json("/api/v2/computers/$id", "PATCH", JSONObject().put("name", name).put("group", group))
  suspend fun sendToComputer(id: String, sourceUrl: String, filename: String): JSONObject =
    json("/api/v2/computers/transfers", "POST", JSONObject().put("computerId", id).put("sourceUrl", sourceUrl).put("filename", filename))
  suspend fun cancelComputerTransfer(id: String): JSONObject =
    json("/api/v2/computers/transfers/$id/cancel", "POST")
  /**
   * The body carries confirm=true.
   */
  suspend fun rebootComputer(id: String): JSONObject =
    json("/api/v2/computers/$id/reboot", "POST", JSONObject().put("confirm", true))
  /**
   * Sends DELETE with a JSON body whose confirm field repeats the computer id, unlike
   * rebootComputer, which sends true.
   */
  suspend fun removeComputer(id: String, mode: String): JSONObject =
    json("/api/v2/computers/$id", "DELETE", JSONObject().put("confirm", id).put("mode", mode))
  suspend fun setComputerScreen(id: String, enabled: Boolean): JSONObject =
    json("/api/v2/computers/$id/screen", "POST", JSONObject().put("enabled", enabled))
  suspend fun computerControlSession(id: String): JSONObject =
    json("/api/v2/computers/$id/control-session", "POST")
  suspend fun wakeInstructions(): JSONObject = get("/api/v2/wake-instructions")
  suspend fun nativeUpdate(): JSONObject = get("/api/v2/native-app/update")
  suspend fun dictationConfig(): JSONObject = get("/api/v2/dictation/settings")
  /**
   * Posts an empty {} body.
   */
  suspend fun dictationClientSecret(): JSONObject = json("/api/v2/dictation/client-secret", "POST")
  /**
   * clientPlatform is always android; voiceMode and deviceClass default to single and phone.
   */
  suspend fun voiceClientSecret(
    sessionId: String,
    voiceMode: String = "single",
    deviceClass: String = "phone",
  ): JSONObject = json(
    "/api/v2/voice/client-secret",
    "POST",
    JSONObject()
      .put("sessionId", sessionId)
      .put("voiceMode", voiceMode)
      .put("deviceClass", deviceClass)
      .put("clientPlatform", "android")
  )

  suspend fun geminiLiveToken(sessionId: String, voiceMode: String = "single"): JSONObject =
    json(
      "/api/v2/gemini-live/client-token",
      "POST",
      JSONObject().put("sessionId", sessionId).put("voiceMode", voiceMode)
    )

  /**
   * model, effort and permissionMode are added only when non-blank, so an empty string and null
   * both leave the key out. arguments is nested as a JSON object.
   */
  suspend fun voiceTool(
    sessionId: String,
    name: String,
    arguments: JSONObject,
    clientRequestId: String,
    model: String?,
    effort: String?,
    permissionMode: String?,
  ): JSONObject = json(
    "/api/v2/voice/tools",
    "POST",
    JSONObject()
      .put("sessionId", sessionId)
      .put("name", name)
      .put("arguments", arguments)
      .put("clientRequestId", clientRequestId)
      .also { payload ->
        if (!model.isNullOrBlank()) payload.put("model", model)
        if (!effort.isNullOrBlank()) payload.put("effort", effort)
        if (!permissionMode.isNullOrBlank()) payload.put("permissionMode", permissionMode)
      }
  )
  /**
   * settings is sent as the PATCH body unchanged.
   */
  suspend fun saveDictationSettings(settings: JSONObject): JSONObject = json("/api/v2/dictation/settings", "PATCH", settings)
  suspend fun finalizeDictation(text: String): JSONObject = json("/api/v2/dictation/finalize", "POST", JSONObject().put("text", text))
  /**
   * Sends the file as the raw request body, not multipart, on transcriptionClient. The reply's
   * text field is read, falling back to texte, and then trimmed. If both are missing the result is
   * an empty string, and an error status throws ApiException through asJson.
   */
  suspend fun transcribeAudio(file: File, mime: String = "audio/mp4"): String = runInterruptible(Dispatchers.IO) {
    val request = Request.Builder()
      .url(url("/api/v2/transcriptions"))
      .header("Content-Type", mime)
      .post(file.asRequestBody(mime.toMediaTypeOrNull()))
      .build()
    transcriptionClient.newCall(request).execute().use { response ->
      response.asJson().run { optString("text", optString("texte")).trim() }
    }
  }
  /**
   * Uploads the recording as a raw audio/mp4 body, labelled m4a in X-Audio-Extension, while every
   * setting travels in the query string. url() drops null or blank values such as a missing
   * sessionId, workspace or provider. Runs on transcriptionClient's longer timeouts and returns
   * the parsed reply.
   */
  suspend fun sendDirectVoice(
    file: File,
    sessionId: String?,
    workspace: String?,
    model: String,
    effort: String,
    permissionMode: String,
    clientRequestId: String,
    provider: String? = null,
  ): JSONObject = runInterruptible(Dispatchers.IO) {
    val audioUrl = url(
      "/api/v2/direct-voice",
      mapOf(
        "sessionId" to sessionId,
        "workspace" to workspace,
        "model" to model,
        "effort" to effort,
        "permissionMode" to permissionMode,
        "provider" to provider,
        "clientRequestId" to clientRequestId,
      ),
    )
    val request = Request.Builder()
      .url(audioUrl)
      .header("Content-Type", "audio/mp4")
      .header("X-Audio-Extension", "m4a")
      .post(file.asRequestBody("audio/mp4".toMediaTypeOrNull()))
      .build()
    transcriptionClient.newCall(request).execute().use { response -> response.asJson() }
  }

  /**
   * workspace, title and permissionMode are always sent. Each of the remaining options is added
   * only when non-blank, so an empty string behaves like null.
   */
  suspend fun createSession(workspace: String, title: String, permissionMode: String, model: String?, effort: String?, provider: String? = null, claudeModel: String? = null, claudeEffort: String? = null): JSONObject =
    json(
      "/api/v2/sessions",
      "POST",
      JSONObject()
        .put("workspace", workspace)
        .put("title", title)
        .put("permissionMode", permissionMode)
        .apply {
          if (!provider.isNullOrBlank()) put("provider", provider)
          if (!model.isNullOrBlank()) put("model", model)
          if (!effort.isNullOrBlank()) put("effort", effort)
          if (!claudeModel.isNullOrBlank()) put("claudeModel", claudeModel)
          if (!claudeEffort.isNullOrBlank()) put("claudeEffort", claudeEffort)
        },
    )
  /**
   * values becomes the PATCH body unchanged.
   */
  suspend fun patchSession(id: String, values: JSONObject): JSONObject = json("/api/v2/sessions/$id", "PATCH", values)
  /**
   * action is appended as the last path segment, and each call carries a new clientRequestId.
   */
  suspend fun sessionAction(id: String, action: String): JSONObject =
    json("/api/v2/sessions/$id/$action", "POST", JSONObject().put("clientRequestId", requestId()))

  /**
   * The encoding depends on the attachments. With none, the fields go as a JSON body; with any,
   * they go as a multipart form with the same fields as text parts plus one file part per
   * attachment. routeSuffix chooses the final path segment, messages by default. Both branches add
   * optional fields only when non-blank, and temporaryEffort only when true, as JSON true or the
   * text "true".
   */
  suspend fun sendMessage(
    sessionId: String,
    text: String,
    attachments: List<LocalAttachment>,
    clientRequestId: String,
    routeSuffix: String = "messages",
    model: String? = null,
    effort: String? = null,
    temporaryEffort: Boolean = false,
    permissionMode: String? = null,
    workspace: String? = null,
  ): JSONObject {
    if (attachments.isEmpty()) {
      return json("/api/v2/sessions/$sessionId/$routeSuffix", "POST", JSONObject()
        .put("message", text)
        .put("clientRequestId", clientRequestId)
        .apply {
          if (!model.isNullOrBlank()) put("model", model)
          if (!effort.isNullOrBlank()) put("effort", effort)
          if (temporaryEffort) put("temporaryEffort", true)
          if (!permissionMode.isNullOrBlank()) put("permissionMode", permissionMode)
          if (!workspace.isNullOrBlank()) put("workspace", workspace)
        })
    }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
      .addFormDataPart("message", text)
      .addFormDataPart("clientRequestId", clientRequestId)
      .apply {
        if (!model.isNullOrBlank()) addFormDataPart("model", model)
        if (!effort.isNullOrBlank()) addFormDataPart("effort", effort)
        if (temporaryEffort) addFormDataPart("temporaryEffort", "true")
        if (!permissionMode.isNullOrBlank()) addFormDataPart("permissionMode", permissionMode)
        if (!workspace.isNullOrBlank()) addFormDataPart("workspace", workspace)
        attachments.forEach { attachment ->
          val field = if (attachment.mime.startsWith("image/")) "images" else "files"
          // attachment.name becomes the part's filename.
          addFormDataPart(field, attachment.name, ContentUriBody(appContext.contentResolver, attachment.uri, attachment.mime))
        }
      }
      .build()
    // The multipart request also goes through execute(), so error replies become ApiException in
    // the same way.
    return execute(Request.Builder().url(url("/api/v2/sessions/$sessionId/$routeSuffix")).post(body).build())
  }

  /**
   * clientRequestId defaults to a new UUID, and message is included only when non-blank;
   * agentAction follows the same rule but always generates its own id.
   */
  suspend fun jobAction(id: String, action: String, message: String? = null, clientRequestId: String = requestId()): JSONObject =
    json("/api/v2/jobs/$id/$action", "POST", JSONObject().put("clientRequestId", clientRequestId).apply {
      if (!message.isNullOrBlank()) put("message", message)
    })

  suspend fun agentAction(id: String, action: String, message: String? = null): JSONObject =
    json("/api/v2/agents/$id/$action", "POST", JSONObject().put("clientRequestId", requestId()).apply {
      if (!message.isNullOrBlank()) put("message", message)
    })

  /**
   * Each question key maps to a JSON array of its chosen values; for example mapOf("q1" to
   * listOf("a","b")) sends {"answers":{"q1":["a","b"]}}. An empty map sends answers as {}.
   */
  suspend fun answerUserQuestion(id: String, answers: Map<String, List<String>>): JSONObject =
    json("/api/v2/questions/$id/answer", "POST", JSONObject().put("answers", JSONObject().apply {
      answers.forEach { (key, values) -> put(key, JSONArray(values)) }
    }))

  /**
   * Uses the same endpoint as answerUserQuestion, but sends one answer string instead of an
   * answers object.
   */
  suspend fun answerApproval(id: String, answer: String): JSONObject =
    json("/api/v2/questions/$id/answer", "POST", JSONObject().put("answer", answer))

  /**
   * action is always resume_job, and delaySeconds is sent as a JSON number.
   */
  suspend fun scheduleWake(sessionId: String, jobId: String, delaySeconds: Int): JSONObject =
    json("/api/v2/wake-instructions", "POST", JSONObject()
      .put("sessionId", sessionId)
      .put("jobId", jobId)
      .put("action", "resume_job")
      .put("delaySeconds", delaySeconds)
      .put("clientRequestId", requestId()))

  suspend fun cancelWake(id: String): JSONObject =
    json("/api/v2/wake-instructions/$id/cancel", "POST", JSONObject().put("clientRequestId", requestId()))

  /**
   * Returns the whole body as bytes held in memory. On an error status, asJson is called only so
   * that it throws ApiException, and its return value is discarded. A success without a body
   * throws IOException.
   */
  suspend fun downloadBytes(path: String): ByteArray = runInterruptible(Dispatchers.IO) {
    client.newCall(Request.Builder().url(url(path)).get().build()).execute().use { response ->
      if (!response.isSuccessful) response.asJson()
      response.body?.bytes() ?: throw IOException("Téléchargement vide.")
    }
  }

  /**
   * Keeps one event-stream connection open on an IO thread and calls onEvent on that thread for
   * each event. The connection stays open until the server ends the stream, a read waits longer
   * than 45 seconds, or the coroutine is cancelled. A non-blank lastEventId is sent as
   * Last-Event-ID, as server-sent events use it to resume after that id. A non-2xx reply throws
   * ApiException before onConnected runs.
   */
  suspend fun streamEvents(
    lastEventId: String?,
    onConnected: () -> Unit = {},
    onEvent: (JSONObject) -> Unit,
  ) = runInterruptible(Dispatchers.IO) {
    val request = Request.Builder().url(url("/api/v2/events/stream")).header("Accept", "text/event-stream").apply {
      if (!lastEventId.isNullOrBlank()) header("Last-Event-ID", lastEventId)
    }
    client.newCall(request.get().build()).execute().use { response ->
      if (!response.isSuccessful) response.asJson()
      onConnected()
      val source = response.body?.source() ?: throw IOException("Flux temps réel vide.")
      // Server-sent events: "data" lines accumulate until a blank line ends the event.
      val data = mutableListOf<String>()
      // Holds the id line of the event being built. It is reset with data on every blank line, so
      // an id never carries over to the next event.
      var eventId: String? = null
      // Events are sent only on blank lines, so data still pending when the stream ends without a
      // final blank line is never delivered.
      while (!source.exhausted()) {
        val line = source.readUtf8Line() ?: break
        when {
          // The data lines are joined with newlines and parsed as one JSON object, and text that
          // does not parse is dropped without an error. The id line is added only when the JSON
          // has no id of its own. For example, the lines "id: 7", "data: {"t":1}" and "" deliver
          // {"t":1,"id":"7"}.
          line.isBlank() -> {
            if (data.isNotEmpty()) {
              runCatching { JSONObject(data.joinToString("\n")) }.getOrNull()?.let {
                if (!eventId.isNullOrBlank() && !it.has("id")) it.put("id", eventId)
                onEvent(it)
              }
            }
            data.clear()
            eventId = null
          }
          // Lines starting with a colon are comments in server-sent events and are ignored.
          line.startsWith(':') -> Unit
          else -> {
            // The line splits at the first colon. A line without a colon is a field name with an
            // empty value, and one space after the colon is removed, so "data:  x" yields " x".
            // Only id and data are kept, and any other field such as event or retry is ignored.
            val separator = line.indexOf(':')
            val field = if (separator < 0) line else line.substring(0, separator)
            val value = if (separator < 0) "" else line.substring(separator + 1).removePrefix(" ")
            when (field) {
              "id" -> eventId = value
              "data" -> data.add(value)
            }
          }
        }
      }
    }
  }

  companion object {
    /**
     * Each call returns a new random UUID string. It is the default clientRequestId for the action
     * methods.
     */
    fun requestId(): String = UUID.randomUUID().toString()
  }
}
