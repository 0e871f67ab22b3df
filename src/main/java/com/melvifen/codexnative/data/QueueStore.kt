/*
 * Persists the local outgoing message queue as JSON in SharedPreferences, along with a list of
 * tombstoned message ids. Every public method runs under one per-instance lock, so reads and
 * writes of both keys do not interleave. save drops remote and tombstoned messages. load skips
 * tombstoned or incomplete entries and turns any message left in "sending" back into "queued" with
 * an error note.
 */
package com.melvifen.codexnative.data

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

class QueueStore(
    context: Context,
    namespace: String = "native"
) {
    /**
     * The default namespace keeps the unsuffixed file name, and any other namespace gets its own
     * file; for example, "work" gives message_queue_work.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        if (namespace == "native") "message_queue" else "message_queue_$namespace",
        Context.MODE_PRIVATE
    )
    private val lock = Any()

    /**
     * Rebuilds the tombstone set from stored JSON on every call, skipping blank entries. Corrupt
     * JSON yields an empty set, and insertion order is kept with the oldest id first.
     */
    private fun tombstones(): MutableSet<String> {
        val array = runCatching { JSONArray(preferences.getString("tombstones", "[]")) }.getOrDefault(JSONArray())
        return buildSet {
            for (index in 0 until array.length()) {
                array.optString(index).takeIf(String::isNotBlank)?.let(::add)
            }
        }.toMutableSet()
    }

    fun isTombstoned(id: String): Boolean = synchronized(lock) { id in tombstones() }

    fun tombstone(id: String) = synchronized(lock) {
        if (id.isBlank()) return@synchronized
        val values = tombstones()
        values += id
        // Caps the list at 512 ids by evicting from the front, which holds the oldest ids because
        // the set keeps insertion order.
        while (values.size > 512) values.remove(values.first())
        preferences.edit().putString("tombstones", JSONArray(values.toList()).toString()).apply()
    }

    fun load(): List<QueuedMessage> = synchronized(lock) {
        // Unparseable stored JSON is treated as an empty queue rather than throwing.
        val array = runCatching { JSONArray(preferences.getString("items", "[]")) }.getOrDefault(JSONArray())
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val sessionId = item.optString("sessionId")
                // Entries missing an id or session id are dropped without notice.
                if (id.isBlank() || sessionId.isBlank()) continue
                val state = item.optString("state", "queued")
                // isTombstoned re-enters the same lock, which JVM monitors allow, and re-reads the
                // tombstones for each item.
                if (isTombstoned(id)) continue
                // A message saved mid-send is restored as queued so it can be sent again, while
                // other states pass through unchanged.
                val recoveredState = if (state == "sending") "queued" else state
                val attachments = buildList {
                    val attachmentArray = item.optJSONArray("attachments") ?: JSONArray()
                    for (i in 0 until attachmentArray.length()) {
                        val attachment = attachmentArray.optJSONObject(i) ?: continue
                        // Attachments without a uri are skipped, and a missing name or mime falls
                        // back to a default.
                        val uri = attachment.optString("uri").takeIf(String::isNotBlank)?.let { Uri.parse(it) } ?: continue
                        add(
                            LocalAttachment(
                                uri = uri,
                                name = attachment.optString("name", "Fichier joint"),
                                mime = attachment.optString("mime", "application/octet-stream"),
                                size = attachment.optLong("size"),
                                screenshot = attachment.optBoolean("screenshot")
                            )
                        )
                    }
                }
                // Optional strings stored as empty become null, and every loaded message is marked
                // local with remote = false.
                add(
                    QueuedMessage(
                        id = id,
                        sessionId = sessionId,
                        text = item.optString("text"),
                        attachments = attachments,
                        createdAtMillis = item.optLong("createdAtMillis"),
                        model = item.optString("model").takeIf(String::isNotBlank),
                        effort = item.optString("effort").takeIf(String::isNotBlank),
                        temporaryEffort = item.optBoolean("temporaryEffort"),
                        permissionMode = item.optString("permissionMode").takeIf(String::isNotBlank),
                        state = recoveredState,
                        error = if (state == "sending") "Envoi interrompu; reprise automatique sécurisée."
                            else item.optString("error").takeIf(String::isNotBlank),
                        remote = false
                    )
                )
            }
        }
    }

    fun save(items: List<QueuedMessage>) = synchronized(lock) {
        val array = JSONArray()
        // Remote messages are never persisted, and tombstoned ids are filtered out so they are not
        // written back.
        items.filterNot { it.remote || isTombstoned(it.id) }.forEach { message ->
            val item = JSONObject()
                .put("id", message.id)
                .put("sessionId", message.sessionId)
                .put("text", message.text)
                .put("model", message.model)
                .put("effort", message.effort)
                .put("temporaryEffort", message.temporaryEffort)
                .put("permissionMode", message.permissionMode)
                .put("createdAtMillis", message.createdAtMillis)
                .put("state", message.state)
                .put("error", message.error)
            val attachments = JSONArray()
            message.attachments.forEach { attachment ->
                attachments.put(
                    JSONObject()
                        .put("uri", attachment.uri.toString())
                        .put("name", attachment.name)
                        .put("mime", attachment.mime)
                        .put("size", attachment.size)
                        .put("screenshot", attachment.screenshot)
                )
            }
            item.put("attachments", attachments)
            array.put(item)
        }
        // The whole queue replaces the previous value, and apply() commits asynchronously, so the
        // write may not be on disk when save returns.
        preferences.edit().putString("items", array.toString()).apply()
    }
}
