/*
 * Samples always reach the app as little-endian 16-bit mono, whatever encoding and channel mask
 * the AudioRecord was built with, while a real AudioRecord delivers its configured encoding and
 * channel count; a stereo or float recorder here therefore gets data in a layout it did not ask
 * for.
 */
package standin.runner

// Start runner (host stand-in): the microphone. A WAV file chosen with the `mic` command is what every
// AudioRecord reads (Robolectric's audio-record source), resampled to the recorder's rate, mono PCM16,
// paced in real time and followed by silence; without one the microphone hears silence.

import android.media.AudioRecord
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowAudioRecord

/** A WAV file's sound as mono samples (-1..1) at its own rate, and its bytes as recorded. */
class WavClip(val file: File) {
    val bytes: ByteArray = file.readBytes()
    val rate: Int
    val samples: FloatArray
    private val resampled = mutableMapOf<Int, ShortArray>()

    init {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "${file.name} is not a WAV file" }
        var at = 12
        var format = 0; var channels = 0; var sampleRate = 0; var bits = 0
        var data: ByteBuffer? = null
        while (at + 8 <= bytes.size && data == null) {
            val id = String(bytes, at, 4)
            // A length left at its maximum (written while streaming) runs to the end of the file.
            val length = b.getInt(at + 4).let { if (it < 0 || at + 8 + it > bytes.size) bytes.size - at - 8 else it }
            if (id == "fmt ") {
                format = b.getShort(at + 8).toInt() and 0xffff
                channels = b.getShort(at + 10).toInt()
                sampleRate = b.getInt(at + 12)
                bits = b.getShort(at + 22).toInt()
                if (format == 0xfffe && length >= 26) format = b.getShort(at + 32).toInt() and 0xffff
            } else if (id == "data") {
                data = ByteBuffer.wrap(bytes, at + 8, length).slice().order(ByteOrder.LITTLE_ENDIAN)
            }
            at += 8 + length + (length and 1)
        }
        require(data != null && channels > 0 && sampleRate > 0) { "${file.name}: no fmt or data chunk" }
        require(format == 1 && bits in intArrayOf(8, 16, 24, 32) || format == 3 && bits == 32) { "${file.name}: unsupported WAV encoding $format/$bits bits" }
        val width = bits / 8
        val frames = data.remaining() / (width * channels)
        rate = sampleRate
        samples = FloatArray(frames) { frame ->
            var sum = 0f
            for (c in 0 until channels) {
                val p = (frame * channels + c) * width
                sum += when {
                    format == 3 -> data.getFloat(p)
                    bits == 8 -> ((data.get(p).toInt() and 0xff) - 128) / 128f
                    bits == 16 -> data.getShort(p) / 32768f
                    bits == 24 -> ((data.get(p).toInt() and 0xff) or ((data.get(p + 1).toInt() and 0xff) shl 8) or (data.get(p + 2).toInt() shl 16)) / 8388608f
                    else -> data.getInt(p) / 2147483648f
                }
            }
            sum / channels
        }
    }

    /** The sound as PCM16 at [to] Hz (linear interpolation). */
    @Synchronized
    fun pcm16(to: Int): ShortArray = resampled.getOrPut(to) {
        val count = (samples.size.toLong() * to / rate).toInt()
        ShortArray(count) { i ->
            val x = i.toDouble() * rate / to
            val j = x.toInt()
            val a = samples[j.coerceAtMost(samples.size - 1)]
            val b = samples[(j + 1).coerceAtMost(samples.size - 1)]
            ((a + (b - a) * (x - j)).coerceIn(-1.0, 1.0) * 32767).toInt().toShort()
        }
    }

    val seconds get() = samples.size.toDouble() / rate
}

object Microphone {
    @Volatile var clip: WavClip? = null
        set(value) { field = value; generation++ }
    @Volatile private var generation = 0
    private val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>())

    fun install() = ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { source(record.sampleRate) } }

    /** What the recorded-note recorder would have written: the WAV as it is, or one second of silence. */
    fun recordingBytes(): ByteArray = clip?.bytes ?: silentWav(16_000, 1)

    private fun source(rate: Int) = object : ShadowAudioRecord.AudioRecordSource {
        private var heard = -1
        private var position = 0L
        private var started = 0L

        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // A non-blocking read always returns 0 bytes and leaves the buffer untouched, while a
            // real AudioRecord in READ_NON_BLOCKING mode returns whatever audio is already
            // buffered; only blocking reads hear the clip.
            if (!isBlocking) return 0
            val current = clip
            if (heard != generation) { heard = generation; position = 0; started = System.nanoTime() }
            val samples = size / 2
            val pcm = current?.pcm16(rate)
            for (i in 0 until samples) {
                val n = position + i
                val value = if (pcm != null && n < pcm.size) pcm[n.toInt()].toInt() else 0
                data[offset + 2 * i] = value.toByte()
                data[offset + 2 * i + 1] = (value shr 8).toByte()
            }
            position += samples
            val due = started + position * 1_000_000_000L / rate
            val wait = (due - System.nanoTime()) / 1_000_000
            if (wait > 0) Thread.sleep(wait)
            return samples * 2
        }
    }

    private fun silentWav(rate: Int, seconds: Int): ByteArray {
        val data = rate * seconds * 2
        val out = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        out.write(header.array()); out.write(ByteArray(data))
        return out.toByteArray()
    }
}
