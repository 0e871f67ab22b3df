/*
 * Shows one document full-screen from the intent's data URI, under a dark top bar that holds its
 * name and a close button. An exact "application/pdf" type goes to the PDF path. That path opens a
 * read-only descriptor off the main thread, pairs it with a PdfRenderer in one holder, and lists
 * each page as a bitmap rendered when it is composed. Any other type, including a missing one,
 * goes to a pinch-zoom image view loaded by Coil. All page composables share the one holder and
 * take its renderer's lock in turn, and the holder is closed when it is replaced or leaves
 * composition.
 */
package com.melvifen.codexnative.platform

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melvifen.codexnative.ui.CodexNativeTheme
import com.melvifen.codexnative.ui.Ink
import com.melvifen.codexnative.ui.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Viewer for PDFs and images opened from a URI. PDFs render page by page through
 * [PdfRenderer].
 */
class DocumentViewerActivity : ComponentActivity() {
    /**
     * Reads the intent before setting any content. A missing data URI ends the activity at once,
     * while a missing type or name becomes an empty string, so an untyped intent shows the image
     * viewer and an unnamed one shows an empty title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val uri = intent.data
        val mime = intent.type.orEmpty()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()

        if (uri == null) {
            finish()
            return
        }

        setContent {
            CodexNativeTheme {
                Column(modifier = Modifier.fillMaxSize().background(Ink)) {
                    // Custom top bar with the document name and a close button.
                    Surface(color = Ink, contentColor = Paper) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .statusBarsPadding()
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Weight 1 makes the title take the row's spare width, which pushes
                            // the close button to the trailing edge. A single ellipsized line
                            // keeps a long name from making the bar taller.
                            Text(
                                name,
                                modifier = Modifier.weight(1f).padding(start = 8.dp),
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            IconButton(onClick = { finish() }) {
                                Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close", tint = Paper)
                            }
                        }
                    }

                    // The viewer takes whatever height the wrap-content top bar leaves in the
                    // column.
                    val viewerModifier = Modifier.weight(1f)
                    if (mime == "application/pdf") {
                        PdfViewer(uri, viewerModifier)
                    } else {
                        ImageViewer(uri, viewerModifier)
                    }
                }
            }
        }
    }

    @Composable
    private fun PdfViewer(uri: Uri, modifier: Modifier = Modifier) {
        // Keyed on the URI, so a new URI reopens the document. The value is null both while the IO
        // work runs and after it fails, so the spinner below covers loading and failure alike.
        val holder = produceState<PdfHolder?>(initialValue = null, uri) {
            value = withContext(Dispatchers.IO) {
                // A descriptor that can't be opened (a null one, a missing file, a revoked read
                // permission) leaves the holder null. If the descriptor opens but PdfRenderer
                // rejects it, the descriptor is closed here and the holder also stays null.
                val descriptor = runCatching { contentResolver.openFileDescriptor(uri, "r") }.getOrNull() ?: return@withContext null
                runCatching {
                    PdfHolder(descriptor, PdfRenderer(descriptor))
                }.onFailure { descriptor.close() }.getOrNull()
            }
        }

        val document = holder.value
        // Keyed on the holder: when a new holder replaces it or the viewer leaves composition, the
        // previous holder is closed. A null holder closes nothing.
        DisposableEffect(document) {
            onDispose { document?.close() }
        }

        if (document == null) {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Paper)
            }
            return
        }

        LazyColumn(
            modifier = modifier.fillMaxSize().background(Color(0xFF2A3035)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // There is one item per page, keyed by page index, so a three-page document has keys
            // 0, 1 and 2. Only pages the list composes are rendered, so rendering follows
            // scrolling.
            items((0 until document.renderer.pageCount).toList(), key = { it }) { index ->
                PdfPage(document.renderer, index)
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    /**
     * Keeps the renderer together with the descriptor it reads, so both can be closed together.
     * The renderer is closed before its descriptor.
     */
    private data class PdfHolder(val descriptor: ParcelFileDescriptor, val renderer: PdfRenderer) {
        fun close() {
            renderer.close()
            descriptor.close()
        }
    }

    @Composable
    private fun PdfPage(renderer: PdfRenderer, index: Int) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The bitmap width in pixels is the box's maximum width, floored at 320 so a very
            // narrow layout still gets a usable bitmap. For example, 360dp at density 3 gives
            // 1080px.
            val widthPx = with(LocalDensity.current) { maxWidth.toPx().toInt() }.coerceAtLeast(320)
            // Keyed on the renderer, the page index and the width, so a width change renders the
            // page again at the new size.
            val bitmap = produceState<Bitmap?>(null, renderer, index, widthPx) {
                value = withContext(Dispatchers.IO) {
                    // PdfRenderer renders one page at a time, so serialize per renderer.
                    synchronized(renderer) {
                        val page = renderer.openPage(index)
                        try {
                            val width = widthPx.toFloat()
                            // The height keeps the page's aspect ratio and is at least 1. For
                            // example, a 612×792 page at 1080px wide gives 1080 × 792 / 612 ≈
                            // 1397.6, which truncates to 1397.
                            Bitmap.createBitmap(widthPx, (width * page.height / page.width).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                                .also { target ->
                                    target.eraseColor(0xFFFFFFFF.toInt())
                                    // The bitmap was erased to white first because a new ARGB_8888
                                    // bitmap is transparent, and any area the page leaves
                                    // unpainted would otherwise show the dark list background.
                                    page.render(target, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                }
                        } finally {
                            // Closing the page in finally frees the renderer for the next openPage
                            // even if rendering throws, since PdfRenderer allows only one open
                            // page at a time.
                            page.close()
                        }
                    }
                }
            }

            val loaded = bitmap.value
            // While the page renders, a 240dp placeholder gives the item real height in the list.
            if (loaded == null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Paper)
                }
            } else {
                Image(
                    bitmap = loaded.asImageBitmap(),
                    contentDescription = "Page ${index + 1}",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }

    @Composable
    private fun ImageViewer(uri: Uri, modifier: Modifier = Modifier) {
        val scale = remember { mutableFloatStateOf(1f) }
        val offsetX = remember { mutableFloatStateOf(0f) }
        val offsetY = remember { mutableFloatStateOf(0f) }
        // Each gesture multiplies the scale and clamps it to 1–6. For example, scale 5 with a zoom
        // of 1.5 gives 7.5, which clamps to 6, and pinching in at scale 1 stays at 1. Pan offsets
        // add up without bounds, and rotation is ignored.
        val transform = rememberTransformableState { zoomChange, panChange, _ ->
            scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 6f)
            offsetX.floatValue += panChange.x
            offsetY.floatValue += panChange.y
        }

        Box(modifier = modifier.fillMaxSize().background(Ink), contentAlignment = Alignment.Center) {
            // Fit sizes the image inside the box. The graphics layer then scales it about its
            // center and shifts it by the pan offsets, all from the gesture state above.
            AsyncImage(
                model = uri,
                contentDescription = "Image",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue,
                    )
                    .transformable(transform),
                contentScale = ContentScale.Fit,
            )
        }
    }

    companion object {
        /**
         * Intent extra key for the display name that onCreate shows in the top bar.
         */
        const val EXTRA_NAME = "document_name"
    }
}
