package standin.pdf

// Stand-in for a part of the host: the phone's PdfRenderer has no native part under Robolectric.
// These shadows of PdfRenderer and PdfRenderer.Page keep only what DocumentViewerActivity calls and
// hand the work to Apache PDFBox: the page count and page sizes (in points) come from the document,
// and a page is drawn into the bitmap, scaled to the bitmap's size. Installed with
// @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class]).

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private lateinit var document: PDDocument
    private lateinit var renderer: PDFRenderer

    /** Reads the whole document; one that PDFBox can't read throws an IOException, as the phone's renderer does. */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is not closed: that would close the caller's descriptor.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = try {
            Loader.loadPDF(bytes)
        } catch (e: IOException) {
            throw IOException("file not in PDF format or corrupted", e)
        }
        renderer = PDFRenderer(document)
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!document.document.isClosed) { "Already closed" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var owner: ShadowPdfRenderer
        private var index = 0
        private var width = 0f
        private var height = 0f

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            owner = Shadow.extract(renderer)
            this.index = index
            val page = owner.document.getPage(index)
            val box = page.cropBox
            val turned = page.rotation % 180 != 0
            width = if (turned) box.height else box.width
            height = if (turned) box.width else box.height
        }

        @Implementation
        protected fun getWidth(): Int = width.toInt()

        @Implementation
        protected fun getHeight(): Int = height.toInt()

        /** Draws the page over the bitmap's pixels, scaled to the whole bitmap (the clip and transform are not used). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val w = destination.width
            val h = destination.height
            // PDFBox clears the page's area to the background first: the page is drawn on a transparent
            // image, then over the bitmap's pixels, as the phone draws it.
            val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val graphics = page.createGraphics()
            graphics.background = Color(0, 0, 0, 0)
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            try {
                owner.renderer.renderPageToGraphics(index, graphics, w / width, h / height, RenderDestination.VIEW)
            } finally {
                graphics.dispose()
            }
            val pixels = IntArray(w * h)
            destination.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
            image.createGraphics().apply { drawImage(page, 0, 0, null); dispose() }
            image.getRGB(0, 0, w, h, pixels, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
            onRendered?.invoke(index, owner.document.numberOfPages, w, h)
        }

        @Implementation
        protected fun close() {}
    }

    companion object {
        /** Told of each page drawn: its index, the page count and the bitmap's size (the start runner prints it). */
        @JvmStatic var onRendered: ((index: Int, pageCount: Int, width: Int, height: Int) -> Unit)? = null
    }
}
