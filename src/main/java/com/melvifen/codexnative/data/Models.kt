/*
 * Supplies tolerant JSON readers and a session-ancestry check. The JSONObject helpers take several
 * candidate keys and return the first usable match, so one parser can accept alternative field
 * names. string() also feeds valuesAsText(), which reduces mixed arrays to text.
 */
package com.melvifen.codexnative.data

import org.json.JSONArray
import org.json.JSONObject

// Follows the chain of previous-session links from the candidate, stopping on a missing link or a cycle.
fun continuationDescendsFrom(candidate: ConsoleSession, ancestorId: String?, sessions: List<ConsoleSession>): Boolean {
    // A null or blank ancestor never matches, so the walk is skipped.
    if (ancestorId.isNullOrBlank()) return false
    // Indexing by id makes each step a map lookup; with duplicate ids the last session in the list
    // wins.
    val byId = sessions.associateBy { it.id }
    val visited = mutableSetOf<String>()
    // The walk starts at the candidate's parent, so the candidate's own id is never compared; with
    // C→B→A, ancestor A is found on the second step.
    var previous = candidate.continuationPreviousSessionId
    while (!previous.isNullOrBlank() && visited.add(previous)) {
        if (previous == ancestorId) return true
        previous = byId[previous]?.continuationPreviousSessionId
    }
    return false
}

/**
 * Returns the first key holding a non-blank string, or any other non-null value as text; missing
 * keys and JSON null are skipped.
 */
fun JSONObject.string(vararg keys: String): String? {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        val value = opt(name)
        if (value is String && value.isNotBlank()) return value
        // Non-string values come back as text, e.g. 42 gives "42"; a blank string falls through.
        if (value != null && value !is String && value !== JSONObject.NULL) return value.toString()
    }
    return null
}

/**
 * Returns the first key whose value is a JSON object; keys holding other types are passed over.
 */
fun JSONObject.obj(vararg keys: String): JSONObject? {
    for (name in keys) {
        optJSONObject(name)?.let { return it }
    }
    return null
}

/**
 * Same first-match rule as obj(), but for arrays.
 */
fun JSONObject.array(vararg keys: String): JSONArray? {
    for (name in keys) {
        optJSONArray(name)?.let { return it }
    }
    return null
}

/**
 * Keeps only object entries, in order; strings, numbers and nulls are dropped.
 */
fun JSONArray.objects(): List<JSONObject> = buildList {
    for (index in 0 until length()) optJSONObject(index)?.let(::add)
}

/**
 * Non-blank strings are kept as they are, objects yield their first usable text field, and any
 * other entry type is dropped.
 */
fun JSONArray.valuesAsText(): List<String> = buildList {
    for (index in 0 until length()) {
        val item = opt(index)
        // For objects, text is tried first, then summary, message, label, path and name.
        when (item) {
            is String -> if (item.isNotBlank()) add(item)
            is JSONObject -> item.string("text", "summary", "message", "label", "path", "name")?.let(::add)
        }
    }
}
