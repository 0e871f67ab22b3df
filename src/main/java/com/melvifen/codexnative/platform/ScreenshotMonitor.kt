/*
 * Detects new screenshots while started and passes each one, resolved as an attachment, to the
 * callback on the main thread. On API 34 and above it uses the activity's screen-capture callback;
 * below that it observes the external images collection. Both paths end in resolveLatest, which
 * runs off the main thread, falls back to querying for a recent screenshot and drops repeats of
 * the last URI. start and stop do nothing when the monitor is already in that state.
 */
package com.melvifen.codexnative.platform

import android.app.Activity
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.melvifen.codexnative.data.LocalAttachment
import java.util.Locale

class ScreenshotMonitor(
    private val activity: Activity,
    private val onScreenshot: (LocalAttachment) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var observer: ContentObserver? = null
    private var modernCallback: Activity.ScreenCaptureCallback? = null
    private var registered = false
    private var lastUri: String? = null

    fun start() {
        if (registered) return
        registered = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // This callback carries no URI, so resolveLatest always falls back to the MediaStore
            // query.
            val callback = Activity.ScreenCaptureCallback { resolveLatest() }
            modernCallback = callback
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            return
        }

        val created = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                resolveLatest(uri)
            }
        }
        observer = created
        activity.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            created
        )
    }

    fun stop() {
        if (!registered) return
        registered = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            modernCallback?.let(activity::unregisterScreenCaptureCallback)
        }
        // On API 34 and above observer is null, so only the callback is removed.
        observer?.let { runCatching { activity.contentResolver.unregisterContentObserver(it) } }
        modernCallback = null
        observer = null
    }

    private fun resolveLatest(hintedUri: Uri? = null) {
        Thread {
            // A hinted URI whose name doesn't look like a screenshot gives way to the query, and
            // when neither yields a URI nothing is posted.
            val uri = hintedUri?.takeIf(::looksLikeScreenshot) ?: newestScreenshot() ?: return@Thread
            // Skips repeated notifications for the same image; the check and the update are one
            // step, since each notification runs on its own thread.
            synchronized(this) {
                if (uri.toString() == lastUri) return@Thread
                lastUri = uri.toString()
            }
            val attachment = AttachmentResolver.resolve(activity.contentResolver, uri, screenshot = true)
            handler.post { onScreenshot(attachment) }
        }.start()
    }

    // Newest image added within the last 15 seconds whose name suggests a screenshot.
    private fun newestScreenshot(): Uri? {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        return runCatching {
            activity.contentResolver.query(collection, projection, null, null, sort)?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                while (cursor.moveToNext()) {
                    val dateSeconds = cursor.getLong(dateIndex)
                    // Rows come newest first, so the first row older than 15 s ends the scan: an
                    // image added at 980 s with the clock at 1000 s gives 20 > 15 and returns
                    // null.
                    if (System.currentTimeMillis() / 1000 - dateSeconds > 15) return@use null
                    val name = cursor.getString(nameIndex).orEmpty().lowercase(Locale.ROOT)
                    // Names are lowercased first, so both "Screenshot_…" and "Capture…" match.
                    if (name.contains("screenshot") || name.contains("capture")) {
                        return@use Uri.withAppendedPath(collection, cursor.getLong(idIndex).toString())
                    }
                }
                null
            }
        }.getOrNull()
    }

    /**
     * Resolves the whole attachment only to read its name, using the same name rule as
     * newestScreenshot.
     */
    private fun looksLikeScreenshot(uri: Uri): Boolean {
        val attachment = AttachmentResolver.resolve(activity.contentResolver, uri, screenshot = true)
        val name = attachment.name.lowercase(Locale.ROOT)
        return "screenshot" in name || "capture" in name
    }
}
