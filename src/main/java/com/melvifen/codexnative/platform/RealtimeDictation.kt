package com.melvifen.codexnative.platform

import com.melvifen.codexnative.data.DictationSettings
import org.json.JSONArray
import org.json.JSONObject

fun parseDictationSettings(root: JSONObject): DictationSettings {
    val settings = root.optJSONObject("settings") ?: JSONObject()
    return DictationSettings(
        available = root.optBoolean("available", false),
        realtimeModel = root.optString("realtimeModel", "gpt-live-transcribe"),
        languages = settings.parseStrings("languages").ifEmpty { listOf("fr", "ar", "en") },
        silenceMs = settings.optInt("silenceMs", 1_800).coerceIn(800, 8_000),
        correctionEnabled = settings.optBoolean("correctionEnabled", true),
        voiceCommandsEnabled = settings.optBoolean("voiceCommandsEnabled", false),
        fallbackEnabled = settings.optBoolean("fallbackEnabled", true),
        delay = settings.optString("delay", "low"),
        microphoneId = settings.optString("microphoneId"),
        logLevel = settings.optString("logLevel", "errors"),
        glossary = settings.parseStrings("glossary")
    )
}

// Trimmed, non-blank strings of the array under key; empty when the key is absent.
private fun JSONObject.parseStrings(key: String) =
    optJSONArray(key)?.let { values ->
        buildList {
            repeat(values.length()) { index ->
                values.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
    }.orEmpty()

/**
 * Writes only the fields nested under "settings"; available and realtimeModel are read from the
 * root and are not written here.
 */
fun DictationSettings.toJson() = JSONObject()
    .put("languages", JSONArray(languages))
    .put("silenceMs", silenceMs)
    .put("correctionEnabled", correctionEnabled)
    .put("voiceCommandsEnabled", voiceCommandsEnabled)
    .put("fallbackEnabled", fallbackEnabled)
    .put("delay", delay)
    .put("microphoneId", microphoneId)
    .put("logLevel", logLevel)
    .put("glossary", JSONArray(glossary))
