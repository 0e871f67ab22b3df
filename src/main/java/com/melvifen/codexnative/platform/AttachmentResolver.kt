/*
 * Builds LocalAttachment metadata for a content URI and copies shared content into app-private
 * storage. resolve reads the name and size from the provider, then fills any gaps from the
 * extension MIME map, a fallback name and the descriptor length. importShared calls resolve first,
 * checks the size cap, streams the bytes into filesDir/shared-input and wraps the copy in a
 * FileProvider URI. A failed copy deletes its target file and returns null.
 */
package com.melvifen.codexnative.platform

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvifen.codexnative.data.LocalAttachment
import java.io.File

object AttachmentResolver {
    fun resolve(resolver: ContentResolver, uri: Uri, screenshot: Boolean = false): LocalAttachment {
        var name: String? = null
        var size = -1L
        // Query failures are swallowed, so a provider lacking these columns still yields an
        // attachment with a null name and size -1.
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                    // A null SIZE column leaves size at -1, which triggers the descriptor-length
                    // fallback below.
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        }
        // The provider's type wins; otherwise the lowercased extension of the display name is
        // looked up, e.g. "Report.PDF" is looked up as "pdf".
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name?.substringAfterLast('.', "")?.lowercase())
            ?: "application/octet-stream"
        // Names are cut to 180 characters; a missing or blank name becomes a timestamped PNG name
        // for screenshots.
        val resolvedName = name?.take(180)?.takeIf { it.isNotBlank() }
            ?: if (screenshot) "capture-${System.currentTimeMillis()}.png" else "fichier-joint"
        // Fall back to the descriptor length when the provider reports no size.
        if (size < 0) {
            size = runCatching {
                resolver.openAssetFileDescriptor(uri, "")?.use { it.length } ?: -1L
            }.getOrDefault(-1L)
        }
        return LocalAttachment(uri, resolvedName, mime, size, screenshot)
    }

    fun importShared(context: Context, uri: Uri): LocalAttachment? {
        val meta = resolve(context.contentResolver, uri)
        // Images are capped at 10 MiB and everything else at 25 MiB; an unknown size of -1 passes
        // this check, so the copy loop enforces the cap again.
        val max = if (meta.mime.startsWith("image/")) 10L * 1024 * 1024 else 25L * 1024 * 1024
        if (meta.size > max) return null
        val dir = File(context.filesDir, "shared-input").apply { mkdirs() }
        val safe = meta.name.replace(Regex(""), "_").trim(*charArrayOf()).take(120).ifBlank { "partage" }
        // The timestamp plus a random number keeps repeated shares with the same name from
        // colliding.
        val target = File(dir, "${System.currentTimeMillis()}-${(0..999999).random()}-$safe")
        return try {
            var total = 0L
            val stream = context.contentResolver.openInputStream(uri)
            if (stream == null) {
                target.delete()
                return null
            }
            stream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The check runs before the write, so the target never holds more than max
                        // bytes.
                        total += read
                        // Abort once the copy grows past the allowed size.
                        if (total > max) {
                            target.delete()
                            return null
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // getUriForFile throws if no provider with this authority covers the file, and the
            // catch then deletes the copy and returns null.
            val shareUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                target
            )
            // The reported size is the byte count actually copied, not the provider's figure.
            LocalAttachment(shareUri, meta.name, meta.mime, total, false)
        } catch (e: Exception) {
            target.delete()
            null
        }
    }
}
