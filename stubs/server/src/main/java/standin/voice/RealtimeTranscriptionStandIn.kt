package standin.voice

import java.util.Locale
import org.json.JSONObject

/**
 * Stand-in (a small working substitute for outside code) for the OpenAI Realtime transcription
 * service that platform/RealtimeDictation talks to. It answers from what it receives and does no
 * speech recognition: speech start and stop come from the energy of the appended audio, and the
 * transcript of each utterance says how long it was ("1,8 s de parole reçue").
 *
 * Reads: input_audio_buffer.append {audio: base64 PCM16 mono 24 kHz}, input_audio_buffer.commit,
 * input_audio_buffer.clear. Sends: input_audio_buffer.speech_started / .speech_stopped {item_id},
 * conversation.item.input_audio_transcription.delta {item_id, delta} and .completed
 * {item_id, transcript}, and error. Anything else it receives is answered with an error event.
 */
internal class RealtimeTranscriptionStandIn : StandInSocket() {
    private val vad = EnergyVad()
    private var itemId = ""

    override fun handle(text: String) {
        val event = runCatching { JSONObject(text) }.getOrNull()
            ?: return send(realtimeError("invalid_json", "The server could not parse the event as JSON."))
        when (val type = event.optString("type")) {
            "input_audio_buffer.append" -> {
                val pcm = Pcm.decode(event.optString("audio"))?.takeIf { it.isNotEmpty() }
                    ?: return send(realtimeError("invalid_value", "Invalid 'audio'. Expected base64-encoded audio bytes."))
                when (vad.feed(pcm, RATE)) {
                    EnergyVad.STARTED -> {
                        itemId = newId("item")
                        send(realtimeEvent("input_audio_buffer.speech_started").put("item_id", itemId).put("audio_start_ms", vad.startMs.toLong()))
                    }
                    EnergyVad.STOPPED -> {
                        send(realtimeEvent("input_audio_buffer.speech_stopped").put("item_id", itemId).put("audio_end_ms", vad.endMs.toLong()))
                        transcribe(Pcm.heard(vad.lengthMs))
                    }
                }
            }
            "input_audio_buffer.commit" -> when {
                vad.speaking -> {
                    vad.end()
                    transcribe(Pcm.heard(vad.lengthMs))
                }
                vad.bufferedMs < 100 -> send(
                    realtimeError(
                        "input_audio_buffer_commit_empty",
                        String.format(Locale.ROOT, "Error committing input audio buffer: buffer too small. Expected at least 100ms of audio, but buffer only has %.2fms of audio.", vad.bufferedMs),
                    ),
                )
                else -> {
                    // A commit of audio with no loud part is an item with nothing heard in it.
                    vad.reset()
                    itemId = newId("item")
                    transcribe("")
                }
            }
            "input_audio_buffer.clear" -> vad.reset()
            else -> send(realtimeError("invalid_value", "Invalid value: '$type'. This transcription session accepts input_audio_buffer.append, .commit and .clear."))
        }
    }

    private fun transcribe(transcript: String) {
        log("dictation: item $itemId heard \"$transcript\"")
        if (transcript.isNotEmpty()) {
            send(realtimeEvent("conversation.item.input_audio_transcription.delta").put("item_id", itemId).put("content_index", 0).put("delta", transcript))
        }
        send(realtimeEvent("conversation.item.input_audio_transcription.completed").put("item_id", itemId).put("content_index", 0).put("transcript", transcript))
    }

    private companion object {
        const val RATE = 24_000
    }
}
