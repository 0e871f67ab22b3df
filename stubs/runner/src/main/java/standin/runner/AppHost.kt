package standin.runner

// Start runner (host stand-in): starts the stand-in console, then the real MainActivity under
// Robolectric, and does the host's part only: a person's taps and typing on the visible controls,
// a shared text or file (ACTION_SEND), the back key, the microphone (a WAV file, see Microphone.kt),
// the speech recognizer's results, the document picker, the phone's screenshots and a restart. It
// starts the app's own activities as the system would and reports intents for other apps and the
// clipboard. After each step it prints the texts on the top screen and what the app played, and can
// write a PNG screenshot (Robolectric's native graphics).

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melvifen.codexnative.MainActivity
import java.io.File
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import standin.ConsoleStandIn
import standin.pdf.ShadowPdfRenderer

@RunWith(RobolectricTestRunner::class)
// The phone's PdfRenderer is the stand-in of stubs/pdf (PDFBox), since Robolectric has no native part for it.
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port", shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AppHost {
    private lateinit var controller: ActivityController<MainActivity>
    /** The app's other screens started over MainActivity, bottom to top. */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private val top: Activity get() = screens.lastOrNull()?.get() ?: controller.get()
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()
    /** The screens and intents the app started since the last step, printed with it. */
    private val events = mutableListOf<String>()
    private var picking: Pair<Activity, Intent>? = null
    private var lastClip: String? = null
    private val settleMs = ((System.getProperty("runner.settle")?.toDoubleOrNull() ?: 2.0) * 1000).toLong()
    private val shots = System.getProperty("runner.shots")?.let { File(it).apply { mkdirs() } }
    private var lastReal = System.nanoTime()
    private var lastDrawn = 0L
    private var lastToast: CharSequence? = null
    private var step = 0
    @Volatile private var crash: Throwable? = null
    private val providers = mutableSetOf<String>()
    private val playedBytes = AtomicLong()
    private val playedMicros = AtomicLong()
    private val playing = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, format ->
        val width = when (format.encoding) { android.media.AudioFormat.ENCODING_PCM_8BIT -> 1; android.media.AudioFormat.ENCODING_PCM_FLOAT -> 4; else -> 2 }
        playedBytes.addAndGet(bytes.size.toLong())
        playedMicros.addAndGet(bytes.size * 1_000_000L / (width * format.channelCount.coerceAtLeast(1) * format.sampleRate.coerceAtLeast(1)))
    }

    /** A control on the screen: a node of a window's merged semantics tree, or a plain view's text. */
    private class Control(val node: SemanticsNode?, val texts: List<String>, val value: String?, val view: View? = null) {
        val clickable get() = view?.let { it.isClickable && it.isEnabled }
            ?: (node!!.config.getOrNull(SemanticsActions.OnClick) != null && node.config.getOrNull(SemanticsProperties.Disabled) == null)
        val field get() = node?.config?.getOrNull(SemanticsActions.SetText) != null
        fun click() { if (view != null) view.performClick() else node!!.config[SemanticsActions.OnClick].action?.invoke() }
    }

    @Test
    fun run() {
        // An exception that reaches the top of the app's main thread ends the session, as a crash would.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> crash = crash ?: RuntimeException("the app crashed on ${thread.name}: $error", error) }
        val standIn = ConsoleStandIn(System.getProperty("standin.code") ?: ConsoleStandIn.DEFAULT_CODE).start()
        println("Stand-in console: https://console.example on 127.0.0.1:443, access code ${standIn.accessCode}")
        // The phone's side of sound: the microphone may be used, it hears the `mic` file (or silence),
        // a speech recognition service is installed, and what the app plays is counted.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Microphone.install()
        recognizer(true)
        ShadowAudioTrack.addAudioDataListener(playing)
        // The viewer renders its pages off the main thread; each page rendered is told with the next step.
        ShadowPdfRenderer.onRendered = { index, count, width, height ->
            Handler(Looper.getMainLooper()).post { events += "[pdf] page ${index + 1} of $count rendered at $width×$height px" }
        }
        // Frames come at a display's pace as the clock moves, not at once: an animation that asks
        // for frame after frame (a pop-up's) would otherwise advance the clock without end.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        System.getProperty("standin.update")?.toIntOrNull()?.let { synchronized(standIn.state) { standIn.state.updateVersion = it } }
        try {
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            settle("start")
            val lines = LinkedBlockingQueue<String>()
            Thread({
                val reader = System.getProperty("runner.script")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
                reader.useLines { seq -> seq.forEach { lines.put(it) } }
                lines.put(EOF)
            }, "runner-input").apply { isDaemon = true }.start()
            while (true) {
                val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: run { pump(0); null } ?: continue
                if (line == EOF || line == "quit") break
                if (line.isEmpty() || line.startsWith("#")) continue
                noteRecording()
                val result = runCatching { perform(line) }.getOrElse { "error: ${it.message ?: it}" }
                settle(line, result)
                if (screens.isEmpty() && controller.get().isFinishing) { println("The activity finished."); break }
            }
        } finally {
            runCatching { closeAll() }
            ShadowAudioTrack.removeAudioDataListener(playing)
            standIn.shutdown()
        }
    }

    private fun perform(line: String): String {
        val command = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        return when (command) {
            "tap" -> tap(arg)
            "type" -> {
                val field = if (arg.startsWith('"')) arg.drop(1).substringBefore('"') else arg.substringBefore(' ')
                val text = if (arg.startsWith('"')) arg.drop(1).substringAfter('"').trim() else arg.substringAfter(' ', "")
                type(field, text)
            }
            "share" -> share(arg)
            "back" -> back()
            "scroll" -> scroll(arg != "up")
            "wait" -> { pump(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong()); "waited $arg s" }
            "shot" -> { screenshot(File(arg)); "screenshot $arg" }
            "mic" -> if (arg == "off" || arg.isEmpty()) { Microphone.clip = null; "the microphone hears silence" }
                else WavClip(File(arg)).let { Microphone.clip = it; "the microphone hears ${it.file.name} (%.1f s at ${it.rate} Hz), then silence".format(it.seconds) }
            "recognize" -> recognize(arg)
            "recognizer" -> recognizer(arg != "off")
            "pick" -> pick(arg)
            "screenshot" -> phoneScreenshot(File(arg))
            "restart" -> restart()
            else -> "unknown command; ${USAGE.lines().drop(1).joinToString(" |") { it.trim().substringBefore("  ") }}"
        }
    }

    private val recognitionService = ComponentName("standin.speech", "standin.speech.Recognizer")

    /** Installs or removes the phone's speech recognition service (without one, "Dicter" records a note). */
    private fun recognizer(on: Boolean): String {
        val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        if (on) {
            pm.addServiceIfNotPresent(recognitionService)
            pm.addIntentFilterForService(recognitionService, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        } else {
            pm.removeService(recognitionService)
        }
        return "speech recognition service ${if (on) "installed" else "removed"}"
    }

    /** The speech recognizer hears an utterance: a final result for the app's latest recognizer. */
    private fun recognize(text: String): String {
        val latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return "no speech recognizer was created"
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(latest).triggerOnResults(results)
        return "recognized \"$text\""
    }

    /** The recorder writes no file under Robolectric: the microphone's sound is put where the app records. */
    private fun noteRecording() {
        val activity = controller.get()
        if (activity.isDestroyed) return
        val output = runCatching { MainActivity::class.java.getDeclaredField("recordingOutput").apply { isAccessible = true }.get(activity) as File? }.getOrNull() ?: return
        if (output.length() == 0L) output.writeBytes(Microphone.recordingBytes())
    }

    /** `tap <text>`, or `tap <text> in <row text>`: the control inside the row or card that also shows <row text>. */
    private fun tap(arg: String): String {
        val all = controls(windows().last())
        val match = arg.split(" in ").takeIf { it.size == 2 }?.let { (text, row) -> inRow(all, text.trim(), row.trim()) }
            ?: best(all.filter { it.clickable }, arg)
            ?: best(all.filter { it.node != null }, arg)?.let { found -> generateSequence(found.node!!.parent) { it.parent }.firstOrNull { n -> all.any { it.node?.id == n.id && it.clickable } }?.let { n -> all.first { it.node?.id == n.id } } }
            ?: return "no visible control \"$arg\""
        match.click()
        return "tapped \"${match.texts.joinToString(" ")}\""
    }

    /** The control [text] in the closest row or card around a text that contains [row]. */
    private fun inRow(all: List<Control>, text: String, row: String): Control? {
        val buttons = all.filter { it.clickable && it.node != null }
            .let { c -> c.filter { b -> b.texts.any { it.equals(text, ignoreCase = true) } }.ifEmpty { c.filter { b -> b.texts.any { it.contains(text, ignoreCase = true) } } } }
        return all.filter { c -> c.node != null && c.texts.any { it.contains(row, ignoreCase = true) } }.mapNotNull { anchor ->
            generateSequence(anchor.node) { it.parent }.withIndex().firstNotNullOfOrNull { (climb, scope) ->
                buttons.firstOrNull { b -> generateSequence(b.node) { it.parent }.any { it.id == scope.id } }?.let { climb to it }
            }
        }.minByOrNull { it.first }?.second
    }

    private fun type(field: String, text: String): String {
        val fields = controls(windows().last()).filter { it.field }
        val target = (if (field.isEmpty()) fields.firstOrNull() else best(fields, field)) ?: return "no visible field \"$field\""
        target.node!!.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        target.node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return "typed into \"${target.texts.joinToString(" ")}\""
    }

    private fun best(controls: List<Control>, text: String): Control? =
        controls.firstOrNull { c -> (c.texts + c.texts.joinToString(" ")).any { it.equals(text, ignoreCase = true) } }
            ?: controls.firstOrNull { c -> (c.texts + c.texts.joinToString(" ")).any { it.contains(text, ignoreCase = true) } }

    private fun share(what: String): String {
        val file = File(what)
        val intent = Intent(Intent.ACTION_SEND)
        if (file.isFile) {
            // The sharing app hands a content: URI that its provider serves, as apps do.
            provided(PhoneFiles.AUTHORITY)
            intent.setType(PhoneFiles.mime(file)).putExtra(Intent.EXTRA_STREAM, PhoneFiles.uri(file))
        } else {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, what)
        }
        controller.newIntent(intent)
        return if (file.isFile) "shared file ${file.name}" else "shared text"
    }

    private fun provided(authority: String) { if (providers.add(authority)) Robolectric.setupContentProvider(PhoneFiles::class.java, authority) }

    /** The document picker returns these files (content: URIs of the phone's files), or nothing with `none`. */
    private fun pick(arg: String): String {
        val (activity, request) = picking ?: return "no document picker is open"
        val files = if (arg == "none") emptyList() else arg.split(' ').filter { it.isNotBlank() }.map { File(it) }
        files.firstOrNull { !it.isFile }?.let { return "no file $it" }
        picking = null
        if (files.isEmpty()) { shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null); return "the picker returned nothing" }
        provided(PhoneFiles.AUTHORITY)
        val uris = files.map { PhoneFiles.uri(it) }
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uris.first()).apply { clipData = clip })
        return "the picker returned ${files.joinToString { it.name }}"
    }

    /** The phone takes a screenshot: the image store gets it as a new screenshot, then the activity is told. */
    private fun phoneScreenshot(file: File): String {
        screenshot(file)
        provided(PhoneFiles.MEDIA)
        val name = PhoneFiles.addScreenshot(file)
        // What the system does for the activities that asked to know of screen captures.
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(top)
            ?: return "screenshot $name in the image store (the screen has no capture callback)"
        val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
        observer.javaClass.getMethod("onScreenCaptured").invoke(observer)
        return "screenshot $name in the image store, capture callback called"
    }

    /** The app's process is killed and started again: a new MainActivity and view-model, files and preferences kept. */
    private fun restart(): String {
        closeAll()
        picking = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return "the app was stopped and started again"
    }

    private fun closeAll() {
        while (screens.isNotEmpty()) screens.removeAt(screens.size - 1).pause().stop().destroy()
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * What the system does with the activities the app started: the app's own screens are started over the
     * top one, the document picker waits for `pick`, and an intent for another app is reported. A finished
     * screen goes, and the one under it comes back.
     */
    private fun followActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val own = intent.component?.takeIf { it.packageName == app.packageName }?.let { runCatching { Class.forName(it.className) }.getOrNull() }
            when {
                own != null && Activity::class.java.isAssignableFrom(own) -> {
                    @Suppress("UNCHECKED_CAST")
                    val screen = Robolectric.buildActivity(own as Class<out Activity>, intent)
                    (screens.lastOrNull() ?: controller).pause()
                    screen.setup()
                    (screens.lastOrNull() ?: controller).stop()
                    screens += screen
                    events += "[screen] ${own.simpleName} ${describe(intent)}"
                }
                intent.action == Intent.ACTION_OPEN_DOCUMENT || intent.action == Intent.ACTION_GET_CONTENT -> {
                    picking = top to intent
                    events += "[started] ${describe(intent)} (the document picker: answer with pick)"
                }
                else -> events += "[started] ${describe(intent)}"
            }
        }
        while (screens.isNotEmpty() && screens.last().get().isFinishing) {
            val gone = screens.removeAt(screens.size - 1)
            gone.pause().stop().destroy()
            val under = screens.lastOrNull() ?: controller
            under.restart().resume()
            events += "[screen] ${gone.get().javaClass.simpleName} closed"
        }
    }

    /** An intent as `<action> <type> <data or stream>`; a chooser with its title and the intent it offers. */
    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        if (intent.action == Intent.ACTION_CHOOSER && inner != null) return "${intent.action} \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE) ?: ""}\": ${describe(inner)}"
        val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        val extras = intent.extras?.keySet()?.filter { it != Intent.EXTRA_STREAM }?.joinToString(" ") { key ->
            "$key=" + intent.extras?.get(key).let { if (it is Array<*>) it.joinToString(",", "[", "]") else it } }
        return listOfNotNull(intent.action, intent.type, intent.data ?: stream, extras?.takeIf { it.isNotEmpty() }).joinToString(" ")
    }

    /** A swipe over the largest scrollable area of the top window, by most of its height. */
    private fun scroll(down: Boolean): String {
        val area = scrollables(windows().last()).maxByOrNull { it.boundsInWindow.width * it.boundsInWindow.height } ?: return "nothing to scroll"
        val by = area.boundsInWindow.height * 0.8f * (if (down) 1 else -1)
        area.config[SemanticsActions.ScrollBy].action?.invoke(0f, by)
        return "scrolled ${if (down) "down" else "up"}"
    }

    private fun scrollables(window: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsActions.ScrollBy) != null && node.boundsInWindow.height > 0) out += node
            node.children.forEach { walk(it) }
        }
        composeRoots(window).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun back(): String {
        val top = windows().last()
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return "back"
    }

    /** Lets time pass for the app: the main looper runs, and its clock follows the real one. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun pump(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((now - lastReal) / 1_000_000).coerceAtLeast(1)))
            lastReal = now
            // Robolectric draws no frames; Compose measures and places (and composes lazy lists) here.
            windows().forEach { window -> composeRoots(window).forEach { it.measureAndLayoutForTest() } }
            followActivities()
            // The display draws now and then: what moves on draws (an image's cross-fade) moves on.
            if (now - lastDrawn > 250_000_000) { lastDrawn = now; draw() }
            crash?.let { throw it }
            if (ms > 0) Thread.sleep(15)
        } while (System.nanoTime() < end)
    }

    private fun settle(label: String, result: String? = null) {
        pump(settleMs)
        step++
        noteRecording()
        println("== $step. $label${result?.let { "  ->  $it" } ?: ""}")
        events.forEach(::println)
        events.clear()
        playedBytes.getAndSet(0).takeIf { it > 0 }?.let { println("[played] $it bytes, %.2f s of sound".format(playedMicros.getAndSet(0) / 1e6)) }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("[toast] $it") }
        (app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
            ?.takeIf { it != lastClip }?.let { lastClip = it; println("[clipboard] $it") }
        windows().forEachIndexed { i, window ->
            if (i > 0) println("-- over it, a ${if (window.javaClass.simpleName == "DecorView") "dialog" else "pop-up"} (taps and typing go to it):")
            controls(window).forEach { c -> println(describe(c)) }
            webViews(window).forEach { println("[web] loaded ${shadowOf(it).lastLoadedUrl}") }
        }
        shots?.let { screenshot(File(it, "step-%03d.png".format(step))) }
    }

    private fun describe(c: Control): String = when {
        c.field -> "[field] ${c.texts.filter { it != c.value }.joinToString(" ")} = ${c.value.orEmpty()}"
        c.clickable -> "[tap] ${c.texts.joinToString(" ")}"
        else -> c.texts.joinToString(" ")
    }

    /** The top activity's window root views, bottom to top (the activity, then its dialogs and pop-ups). */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }.let { it.drop(it.indexOf(top.window.decorView)) }
    }.getOrNull()?.takeIf { it.firstOrNull() === top.window.decorView } ?: listOf(top.window.decorView)

    /** The visible controls of one window that carry a text, a description or a value, in tree order. */
    private fun controls(window: View): List<Control> {
        val out = mutableListOf<Control>()
        fun walk(node: SemanticsNode) {
            val b = node.boundsInWindow
            val visible = b.width > 0 && b.height > 0 && b.right > 0 && b.bottom > 0 && b.left < window.width && b.top < window.height
            if (visible) {
                val texts = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                val control = Control(node, texts.filter { it.isNotBlank() }, node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                if (control.texts.isNotEmpty() || control.field) out += control
                else if (control.clickable) out += Control(node, listOf("(unlabelled)"), null)
            }
            node.children.forEach { walk(it) }
        }
        composeRoots(window).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        // A screen made of plain views (MeshControlActivity): its texts and buttons.
        fun views(v: View) {
            if (v.visibility != View.VISIBLE || v is ViewRootForTest) return
            if (v is TextView && v.text.isNotBlank() && v.isShown) out += Control(null, listOf(v.text.toString()), null, v)
            if (v is ViewGroup) (0 until v.childCount).forEach { views(v.getChildAt(it)) }
        }
        views(window)
        return out
    }

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** All windows drawn into one bitmap of the activity's size; dialogs over a dimmed activity. */
    private fun screenshot(file: File) {
        val bitmap = draw()
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun draw(): Bitmap {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { view ->
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            if (view !== decor) canvas.drawColor(Color.argb(110, 0, 0, 0))
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        return bitmap
    }

    private companion object { const val EOF = "\u0000EOF" }
}

/**
 * The phone's files as other apps serve them, with their name, size and type: a sharing app's or the
 * document picker's files by path ([AUTHORITY]), and the image store's screenshots by id
 * (content://media/external/images/media[/id], newest first, as MediaStore answers).
 */
class PhoneFiles : ContentProvider() {
    private class Image(val id: Long, val name: String, val file: File, val added: Long)

    override fun onCreate() = true
    override fun getType(uri: Uri) = mime(file(uri))
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val rows = if (uri.authority != MEDIA) listOf(Image(0, file(uri).name, file(uri), 0))
            else synchronized(images) { uri.lastPathSegment?.toLongOrNull()?.let { id -> images.filter { it.id == id } } ?: images.asReversed().toList() }
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            rows.forEach { row ->
                addRow(columns.map {
                    when (it) {
                        OpenableColumns.SIZE -> row.file.length(); OpenableColumns.DISPLAY_NAME -> row.name
                        MediaStore.Images.Media._ID -> row.id; MediaStore.Images.Media.DATE_ADDED -> row.added; else -> null
                    }
                })
            }
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    private fun file(uri: Uri): File =
        if (uri.authority == MEDIA) synchronized(images) { images.first { it.id == uri.lastPathSegment?.toLongOrNull() }.file } else File(uri.path!!)

    companion object {
        const val AUTHORITY = "standin.phone.files"
        const val MEDIA = "media"
        private val images = mutableListOf<Image>()
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
        fun mime(file: File) = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

        /** A screenshot just taken, named as the phone names them; returns its name. */
        fun addScreenshot(file: File): String = synchronized(images) {
            val name = "Screenshot_%tY%<tm%<td-%<tH%<tM%<tS.png".format(java.util.Date())
            images += Image(images.size + 1L, name, file, System.currentTimeMillis() / 1000)
            name
        }
    }
}
