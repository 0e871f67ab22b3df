/*
 * Drives the logged-in app through AppDriver under Robolectric to check three attachment flows. In
 * the first, a share intent sent to the running activity becomes a message, with its file, in the
 * session picked on the share screen. In the second, a picker result and a screen-capture callback
 * become draft attachments, and one of them is then removed. In the third, a PDF posted into a
 * session is opened in the document viewer, its link is copied and the file is shared. Each test
 * acts by tapping visible text and waits on the screen or on app.state, which it reads only inside
 * synchronized(app.state). Docs answers both content authorities that the app queries, and
 * semanticsNodes lets openActions scroll to rows the conversation list has not laid out yet.
 */
package com.melvifen.codexnative.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.melvifen.codexnative.platform.DocumentViewerActivity
import com.melvifen.codexnative.platform.ScreenshotMonitor
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import standin.StoredFile
import standin.pdf.ShadowPdfRenderer

/** Jobs 18–20: sharing into the app, attachments and screenshots, opening and sharing an attachment. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AttachmentJobsTest {
    @get:Rule val app = AppDriver()

    /** Job 18: text and a file shared from another app land in the draft; the picked session gets them. */
    @Test
    fun sharedTextAndFileGoToThePickedSession() {
        app.login()
        // The file sits in the activity's cache so the file URI in EXTRA_STREAM points at readable
        // bytes; the last assertion compares the sent attachment with exactly this text.
        val file = File(app.activity.cacheDir, "plan.txt").apply { writeText("plan de la démo") }
        // newIntent hands the share to the activity that is already running and logged in, rather
        // than launching a new one, so the share screen opens over the console.
        app.controller!!.newIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "À lire avant demain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)),
        )
        // The "1 fichier(s)" count shows the app read the EXTRA_STREAM URI and not only the text
        // extra.
        app.waitFor { app.shows("Envoyer vers…") && app.shows("1 fichier(s)") }
        app.tap("Idées en vrac")
        // The destination label changes only once the tap has selected that session, so sending
        // before this line could go to the previously selected one.
        app.waitFor { app.shows("Destination : Idées en vrac") }
        app.tap("Envoyer")
        // The target id is found by title in the server state's session map, under the same lock
        // the app's requests use.
        val target = synchronized(app.state) { app.state.sessions.values.first { it.title == "Idées en vrac" }.id }
        // The draft may hold text left before the share; the shared text ends it.
        app.waitFor { synchronized(app.state) { app.state.messages[target].orEmpty().any { it.text.endsWith("À lire avant demain") } } }
        // Exactly one attachment is expected, and its bytes decode back to the file's text.
        val sent = synchronized(app.state) { app.state.messages[target].orEmpty().first { it.text.endsWith("À lire avant demain") } }
        assertEquals(listOf("plan de la démo"), sent.attachments.map { it.bytes.decodeToString() })
    }

    /** Job 19: files from the picker and a screenshot taken meanwhile become attachments; one is removed. */
    @Test
    fun pickedFilesAndScreenshotsAreAttachedAndRemoved() {
        // Docs is registered under two authorities: "docs.test" answers the picker's result URI
        // with plan.pdf, and "media" answers the screenshot lookup with Screenshot_note.png.
        Robolectric.setupContentProvider(Docs::class.java, "docs.test")
        Robolectric.setupContentProvider(Docs::class.java, "media")
        app.login()
        app.tap("Joindre")
        // Tapping Joindre must have started ACTION_OPEN_DOCUMENT for a result; the shadow returns
        // that pending request so the test can answer it.
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The reply carries a content URI served by Docs, so the app reads the name and size from
        // the query and the bytes from openFile.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs.test/doc/1")))
        // An attachment chip shows its name followed by ✕; that text marks the file as attached in
        // the draft.
        app.waitFor { app.texts().any { it.contains("plan.pdf") && it.endsWith("✕") } }

        // The monitor is a private field of the activity, and its ScreenCaptureCallback is read by
        // reflection; calling onScreenCaptured directly stands for the system reporting a capture.
        val monitor = activityField<ScreenshotMonitor>("screenshotMonitor")
        val callback = monitor.javaClass.getDeclaredField("modernCallback").apply { isAccessible = true }.get(monitor) as Activity.ScreenCaptureCallback
        callback.onScreenCaptured()
        app.waitFor { app.shows("Capture d’écran jointe au prochain message.") }
        // The picked file comes first and the screenshot is appended last, flagged as a
        // screenshot.
        assertEquals(2, app.viewModel.state.value.attachments.size)
        assertTrue(app.viewModel.state.value.attachments.last().screenshot)

        // Tapping the plan.pdf chip removes it, which leaves only the screenshot in the draft.
        app.tap("plan.pdf")
        app.waitFor { app.viewModel.state.value.attachments.map { it.name } == listOf("Screenshot_note.png") }
    }

    /** Job 20: a PDF attachment opens in the document viewer, which renders its two pages; its link is copied; it is shared. */
    @Test
    @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
    fun attachmentOpensInTheViewerAndIsShared() {
        app.login()
        // Login leaves a session selected; the PDF is posted into it so the reply appears in the
        // visible conversation.
        val session = app.viewModel.state.value.selectedSessionId!!
        val pdf = StoredFile("f-rapport", "rapport.pdf", "application/pdf", twoPagePdf())
        // The file is stored and the message posted in one locked block, so the app never sees a
        // message whose file id is missing from state.files.
        synchronized(app.state) { app.state.files[pdf.id] = pdf; app.state.post(session, "Le rapport", "c-rapport", listOf(pdf), emptyMap()) }
        // Once the reply is posted the conversation scrolls down to it, and a row scrolled away takes its dialog along.
        app.waitFor(15_000) { app.shows("Demande reçue dans console-app (") && app.shows("Pièce jointe : rapport.pdf") }
        // openActions scrolls back to the attachment row, which the scroll to the reply may have
        // pushed off screen.
        openActions("rapport.pdf")
        app.tap("Télécharger / ouvrir")
        var opened: Intent? = null
        // The wait stops at whichever comes first, a started activity or a toast, so a failed
        // download ends the wait quickly instead of timing out.
        app.waitFor { shadowOf(app.activity).nextStartedActivity?.also { opened = it } != null || ShadowToast.getTextOfLatestToast() != null }
        // Any toast means the open failed, and its text becomes the assertion message.
        assertNull(ShadowToast.getTextOfLatestToast()?.toString(), ShadowToast.getTextOfLatestToast())
        assertEquals(DocumentViewerActivity::class.java.name, opened!!.component?.className)
        assertEquals("application/pdf", opened!!.type)
        assertEquals("rapport.pdf", opened!!.getStringExtra(DocumentViewerActivity.EXTRA_NAME))
        // The viewer reads a copy written to attachments/<name> in the cache, which must match the
        // stored bytes exactly.
        assertArrayEquals(pdf.bytes, File(app.activity.cacheDir, "attachments/rapport.pdf").readBytes())
        // The viewer is built with the same intent the app started, and ShadowPdfRenderer renders
        // the two pages, which the viewer labels Page 1 and Page 2.
        val viewer = Robolectric.buildActivity(DocumentViewerActivity::class.java, opened).setup()
        app.waitFor { app.texts().containsAll(listOf("Page 1", "Page 2")) }
        // The first viewer is torn down before its cached file is deleted, so only the second
        // viewer meets the missing file.
        viewer.pause().stop().destroy()
        // Once the cached copy is gone (a cleared cache), the viewer shows its spinner and doesn't crash.
        File(app.activity.cacheDir, "attachments/rapport.pdf").delete()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Errors thrown on the test thread while the second viewer runs are collected instead of
        // ending the test, and the previous handler is restored afterwards.
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crashes += error }
        // The spinner turns for ever: frames then come only as the clock goes on.
        ShadowChoreographer.setPaused(true)
        val missing = Robolectric.buildActivity(DocumentViewerActivity::class.java, opened).setup()
        // One simulated second gives the viewer time to try reading the missing file and to fail.
        app.pump(1_000)
        missing.pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
        Thread.currentThread().uncaughtExceptionHandler = handler
        // Comparing with an empty list prints every collected error if any was thrown.
        assertEquals(emptyList<Throwable>(), crashes)

        openActions("rapport.pdf")
        app.tap("Copier le lien")
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied link is the server's file URL built from the file id and its name.
        assertEquals("https://console.example/api/v2/files/f-rapport/rapport.pdf", clipboard.primaryClip!!.getItemAt(0).text.toString())

        openActions("rapport.pdf")
        app.tap("Partager le fichier…")
        var chooser: Intent? = null
        app.waitFor { shadowOf(app.activity).nextStartedActivity?.also { chooser = it } != null }
        // The share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND carrying the
        // PDF type.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
    }

    /**
     * PDFBox writes a real two-page PDF, each page with one 24-point Helvetica line at (72, 700);
     * use closes the document after it is saved into the byte stream.
     */
    private fun twoPagePdf(): ByteArray = PDDocument().use { document ->
        listOf("Page un", "Page deux").forEach { text ->
            val page = PDPage().also(document::addPage)
            PDPageContentStream(document, page).use {
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f); it.newLineAtOffset(72f, 700f); it.showText(text); it.endText()
            }
        }
        ByteArrayOutputStream().also(document::save).toByteArray()
    }

    /** Scrolls the conversation back, as a swipe would, to the attachment's row and taps it. */
    private fun openActions(name: String) {
        // Up to 20 rounds: tap the row once a clickable control shows the name, otherwise scroll
        // 200 px back and let 100 ms run, then fail after at most 4,000 px.
        repeat(20) {
            if (app.controls().any { it.clickable && name in it.texts }) return app.tap(name)
            // The conversation list is found as the first node offering ScrollToIndex, and its
            // ScrollBy with a negative y moves back toward older rows.
            semanticsNodes(app).first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.config[SemanticsActions.ScrollBy].action?.invoke(0f, -200f)
            app.pump(100)
        }
        throw AssertionError("no attachment row \"$name\" among ${app.texts()}")
    }

    /**
     * The cast is unchecked, so a wrong T only fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> activityField(name: String): T =
        app.activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(app.activity) as T

    /** A document provider (plan.pdf) and an image store holding one screenshot just taken. */
    class Docs : ContentProvider() {
        /**
         * 2,048 bytes, each of value 7, are both the reported _size and the content every openFile
         * returns.
         */
        private val bytes = ByteArray(2048) { 7 }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // A null projection gets these four columns, so the cursor always has the columns the
            // rows are filled from.
            val columns = projection ?: arrayOf("_id", "_display_name", "_size", "date_added")
            return MatrixCursor(columns).apply {
                // One row per query; date_added is the current time in seconds, so the image
                // counts as just taken; any other requested column is null.
                addRow(columns.map { c ->
                    when (c) {
                        "_id" -> 1L
                        "_display_name" -> if (uri.authority == "media") "Screenshot_note.png" else "plan.pdf"
                        "_size" -> bytes.size.toLong()
                        "date_added" -> System.currentTimeMillis() / 1000
                        else -> null
                    }
                })
            }
        }
        /**
         * The type follows the authority, matching the display name that query returns for it.
         */
        override fun getType(uri: Uri) = if (uri.authority == "media") "image/png" else "application/pdf"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each open writes a fresh temp file and returns it read-only, whatever mode was asked
            // for.
            val file = File.createTempFile("doc", ".png").apply { writeBytes(bytes) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** Every node of the merged semantics trees of the app's windows, off-screen ones included. */
internal fun semanticsNodes(app: AppDriver): List<SemanticsNode> {
    // Walks the view tree depth-first and collects every Compose root, including those nested
    // inside other view groups.
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Pre-order list of a node and all its descendants.
    fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
    // Gathers nodes from every window the driver reports, so dialogs and popups are searched along
    // with the main screen.
    return app.windows().flatMap { roots(it) }.flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
}
