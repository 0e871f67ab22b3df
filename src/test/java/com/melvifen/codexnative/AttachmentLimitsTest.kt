/*
 * Checks the attachment rules of ConsoleViewModel without any network call. addAttachments applies
 * a per-file limit, a running total budget, a duplicate-uri check and a count cap, and it reports
 * a notice each time. receiveSharedContent appends text to the draft, filters files through the
 * same limits and deletes rejected files inside the app's own fileprovider folder. It also reports
 * an error when nothing usable arrives.
 */
package com.melvifen.codexnative

import android.app.Application
import android.net.Uri
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.LocalAttachment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttachmentLimitsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // No server listens here; these rules never call the API.
    private val viewModel = ConsoleViewModel(app, ConsoleApi(app, "http://localhost:9", "http://localhost:9", "attach"), "attach", false)
    private val mib = 1024L * 1024L

    /**
     * The uri is built from the name, so two files with the same name count as the same
     * attachment.
     */
    private fun file(name: String, mib: Long, mime: String = "application/pdf", screenshot: Boolean = false) =
        LocalAttachment(Uri.parse("content://x/$name"), name, mime, mib * this.mib, screenshot)

    private fun attachedNames() = viewModel.state.value.attachments.map { it.name }

    @Test
    fun addAttachmentsKeepsPerFileTotalAndCountLimits() {
        // The expected result keeps doc25 and img10 but refuses img11 and doc26, so images above
        // 10 MiB and other files above 25 MiB are refused. Together the kept files take 35 MiB.
        viewModel.addAttachments(listOf(file("img11", 11, "image/png"), file("doc26", 26), file("doc25", 25), file("img10", 10, "image/jpeg")))
        assertEquals(listOf("doc25", "img10"), attachedNames())
        assertEquals("2 fichier(s) joint(s).", viewModel.state.value.notice)

        // 5 MiB of the 40 MiB budget are left; an already attached uri is skipped.
        viewModel.addAttachments(listOf(file("doc25", 1), file("doc6", 6)))
        // doc6 needs 6 MiB but only 5 are left, and doc25 repeats a uri, so nothing is added.
        assertEquals(listOf("doc25", "img10"), attachedNames())
        assertEquals("Aucun fichier compatible n’a été ajouté.", viewModel.state.value.notice)

        // The 1 MiB screenshot fits the remaining 5 MiB. The file with a negative size is accepted
        // too, as the next list check shows.
        viewModel.addAttachments(listOf(file("shot", 1, "image/png", screenshot = true), file("neg", 0).copy(size = -5)))
        assertEquals("Capture d’écran jointe au prochain message.", viewModel.state.value.notice)

        viewModel.addAttachments((1..6).map { file("f$it", 0) })
        // Only f1 to f4 join after the four files already attached, so the list stops at eight
        // attachments.
        assertEquals(listOf("doc25", "img10", "shot", "neg", "f1", "f2", "f3", "f4"), attachedNames())
        assertEquals("4 fichier(s) joint(s).", viewModel.state.value.notice)
    }

    @Test
    fun sharedContentGoesToTheDraftAndRejectedOwnedFilesAreDeleted() {
        val folder = File(app.filesDir, "shared-input").apply { mkdirs() }
        val big = File(folder, "big.bin").apply { writeText("x") }
        val small = File(folder, "small.bin").apply { writeText("x") }
        // These uris point into the app's own fileprovider, which is the case in which a refused
        // file is deleted from disk.
        fun owned(name: String, mib: Long) =
            LocalAttachment(Uri.parse("content://${app.packageName}.fileprovider/shared/$name"), name, "application/zip", mib * this.mib)
        viewModel._state.value = viewModel._state.value.copy(draft = "Note ", composerTargetSessionId = "s1")

        // The 30 MiB big.bin is over the limit and small.bin fits. The shared text is trimmed
        // before it is appended.
        viewModel.receiveSharedContent("  https://x.example  ", listOf(owned("big.bin", 30), owned("small.bin", 1)))

        val state = viewModel.state.value
        // "Note " already ends with a space, so no separator is added.
        assertEquals("Note https://x.example", state.draft)
        assertEquals(listOf("small.bin"), state.attachments.map { it.name })
        assertNull(state.composerTargetSessionId)
        assertTrue(state.sharePickerOpen)
        assertEquals("Lien ou texte et 1 fichier(s) prêts à être partagés.", state.notice)
        assertFalse(big.exists())
        assertTrue(small.exists())

        // Text with rejected files still counts as a share and gives a notice, not an error.
        viewModel.receiveSharedContent("x", emptyList(), rejectedCount = 2)
        assertEquals("Partage reçu; 2 fichier(s) trop volumineux ou inaccessible(s) ont été écartés.", viewModel.state.value.notice)
        // Blank text with no usable file becomes an error, and the wording depends on whether any
        // files were rejected.
        viewModel.receiveSharedContent(" ", emptyList(), rejectedCount = 2)
        assertEquals("Ce partage dépasse la taille autorisée ou n’est plus accessible.", viewModel.state.value.error)
        viewModel.receiveSharedContent(" ", emptyList())
        assertEquals("Le partage reçu ne contient ni texte ni fichier lisible.", viewModel.state.value.error)
        // Only the "x" share reached the draft, joined with a space. The blank shares left the
        // draft unchanged.
        assertEquals("Note https://x.example x", viewModel.state.value.draft)
    }
}
