/*
 * Streams the bytes behind an Android content URI into an OkHttp request body through the
 * ContentResolver, 8 KB at a time. Failures to open or read surface as AttachmentReadException
 * carrying a message for the user.
 */
package com.melvifen.codexnative.data

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.IOException

internal class ContentUriBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val mime: String,
) : RequestBody() {

    /**
     * Returns null, so no media type is declared, when mime does not parse.
     */
    override fun contentType(): MediaType? = mime.toMediaTypeOrNull()

    // Lecture/écriture en flux (buffer de 8 Ko) — jamais le fichier en RAM d’un
    // coup.
    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // A null stream is handled like a thrown error, so both reach the caller as the same
        // AttachmentReadException.
        val input = try {
            resolver.openInputStream(uri)
        } catch (e: Exception) {
            throw AttachmentReadException("La pièce jointe n’est plus accessible sur le téléphone.", e)
        } ?: throw AttachmentReadException("La pièce jointe n’est plus accessible sur le téléphone.")
        input.use { ins ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                // A failure here can come after earlier chunks were already written to the sink.
                val read = try { ins.read(buffer) } catch (e: Exception) {
                    throw AttachmentReadException("La pièce jointe n’a pas pu être lue complètement sur le téléphone.", e)
                }
                if (read < 0) break
                sink.write(buffer, 0, read)
            }
        }
    }

    // -1 = taille inconnue : OkHttp envoie en streaming (chunked).
    override fun contentLength(): Long = -1
}
