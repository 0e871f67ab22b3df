package com.melvifen.codexnative.jobs

import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.MainActivity
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.ConsoleStandIn

/**
 * Shared support of the job tests: the stand-in console and the real MainActivity, driven as a person
 * would (taps and typing on the visible Compose controls), with real time passing for the app's
 * background work. Use as `@get:Rule val app = AppDriver()` in a class annotated like the job tests:
 * @RunWith(RobolectricTestRunner::class), @Config(sdk = [35], qualifiers = "w411dp-h891dp-port"),
 * @GraphicsMode(GraphicsMode.Mode.NATIVE), @LooperMode(LooperMode.Mode.PAUSED).
 */
class AppDriver(private val code: String = ConsoleStandIn.DEFAULT_CODE) : ExternalResource() {
    lateinit var standIn: ConsoleStandIn
    var controller: ActivityController<MainActivity>? = null
    private var lastReal = System.nanoTime()

    val activity: MainActivity get() = (controller ?: start()).get()
    val viewModel: ConsoleViewModel get() = activity.viewModel
    val state get() = standIn.state

    override fun before() {
        resetSandboxStatics()
        rebindComposeMainDispatcher()
        // 127.0.0.1:443 takes one stand-in at a time (another run may hold it for a while).
        val end = System.currentTimeMillis() + 180_000
        while (true) {
            val candidate = ConsoleStandIn(code)
            try { standIn = candidate.start(); return } catch (e: java.net.BindException) {
                runCatching { candidate.shutdown() }
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(1000)
            }
        }
    }

    override fun after() {
        controller?.let { c -> runCatching { c.pause().stop().destroy() } }
        controller = null
        standIn.shutdown()
    }

    /**
     * Compose's main dispatcher is made once per sandbox, bound to the Choreographer of the first test;
     * Robolectric resets the main looper and its Choreographer between tests, which would leave later
     * tests without frames (no recomposition). It is pointed at this test's Choreographer again.
     */
    private fun rebindComposeMainDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        fun set(target: Any, name: String, value: Any?) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        fun get(target: Any, name: String): Any? = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
        synchronized(get(dispatcher, "lock")!!) {
            set(dispatcher, "choreographer", choreographer)
            set(get(dispatcher, "frameClock")!!, "choreographer", choreographer)
            set(dispatcher, "scheduledTrampolineDispatch", false)
            // Work queued for a frame or a trampoline run that the reset dropped is scheduled again.
            val onFrame = (get(dispatcher, "toRunOnFrame") as List<*>).isNotEmpty()
            set(dispatcher, "scheduledFrameDispatch", onFrame)
            if (onFrame) choreographer.postFrameCallback(get(dispatcher, "dispatchCallback") as Choreographer.FrameCallback)
        }
        dispatcher.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
    }

    /** Builds and shows MainActivity (with [intent] if given), then lets it settle. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val c = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        controller = c
        pump(300)
        return c
    }

    /** The activity is destroyed and built again as after a process restart (the view-model goes with it). */
    fun restart(): ActivityController<MainActivity> {
        controller?.let { c -> c.pause().stop().destroy() }
        controller = null
        return start()
    }

    /** Types [accessCode] into the login form, taps "Se connecter" and waits for the console. */
    fun login(accessCode: String = code) {
        if (controller == null) start()
        waitFor { controls().any { it.field && it.texts.any { t -> t.contains("Code d") } } }
        type("Code d", accessCode)
        tap("Se connecter")
        if (accessCode == code) waitFor { viewModel.state.value.authenticated && viewModel.state.value.sessions.isNotEmpty() && viewModel.state.value.selectedSessionId != null }
    }

    /** A control on the screen: a node of a window's merged semantics tree. */
    class Control(val node: SemanticsNode, val texts: List<String>, val value: String?) {
        val clickable get() = node.config.getOrNull(SemanticsActions.OnClick) != null && node.config.getOrNull(SemanticsProperties.Disabled) == null
        val field get() = node.config.getOrNull(SemanticsActions.SetText) != null
        override fun toString() = texts.joinToString(" ")
    }

    /** Taps the visible clickable control whose text or description is [text] (or contains it); topmost window first. */
    fun tap(text: String) {
        val all = windows().asReversed().flatMap { controls(it) }
        val match = best(all.filter { it.clickable }, text)
            ?: best(all, text)?.let { found -> generateSequence(found.node.parent) { it.parent }.firstOrNull { n -> all.any { it.node.id == n.id && it.clickable } }?.let { n -> all.first { it.node.id == n.id } } }
            ?: throw AssertionError("no visible control \"$text\" among ${texts()}")
        match.node.config[SemanticsActions.OnClick].action?.invoke()
        pump(100)
    }

    /** Types [text] into the visible field labelled [field] (the first field if empty), replacing its value. */
    fun type(field: String, text: String) {
        val fields = windows().asReversed().flatMap { controls(it) }.filter { it.field }
        val target = (if (field.isEmpty()) fields.firstOrNull() else best(fields, field))
            ?: throw AssertionError("no visible field \"$field\" among ${texts()}")
        target.node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        target.node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        pump(100)
    }

    /** Taps the control labelled [button] in the closest card or row around a text containing [near]. */
    fun tapIn(near: String, button: String) {
        val all = windows().asReversed().flatMap { controls(it) }
        val buttons = all.filter { it.clickable && it.texts.any { t -> t.equals(button, ignoreCase = true) } }
        val target = all.filter { c -> c.texts.any { it.contains(near, ignoreCase = true) } }.mapNotNull { anchor ->
            generateSequence(anchor.node) { it.parent }.withIndex().firstNotNullOfOrNull { (climb, scope) ->
                buttons.firstOrNull { b -> generateSequence(b.node) { it.parent }.any { it.id == scope.id } }?.let { climb to it }
            }
        }.minByOrNull { it.first }?.second ?: throw AssertionError("no \"$button\" near \"$near\" among ${texts()}")
        target.node.config[SemanticsActions.OnClick].action?.invoke()
        pump(100)
    }

    /** Scrolls the first lazy list (the conversation, a drawer list) to its start, as a swipe would. */
    fun scrollToTop() = scrollList { it.config[SemanticsActions.ScrollToIndex].action?.invoke(0) }

    /** Scrolls the first lazy list to its end (the session's job, questions and queue panels). */
    fun scrollToEnd() = scrollList { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 1_000_000f) }

    private fun scrollList(action: (SemanticsNode) -> Unit) {
        val node = windows().asReversed().flatMap { w -> composeRoots(w).flatMap { r -> all(r.semanticsOwner.rootSemanticsNode) } }
            .first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        action(node)
        pump(100)
    }

    /** The value of the visible field labelled [field]. */
    fun valueOf(field: String): String? = best(controls().filter { it.field }, field)?.value

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** The texts of the visible controls of all windows, bottom window first. */
    fun texts(): List<String> { pump(0); return controls().flatMap { it.texts } }

    fun controls(): List<Control> = windows().flatMap { controls(it) }

    fun shows(text: String) = texts().any { it.contains(text) }

    private fun summary(): String = controller?.get()?.viewModel?.state?.value?.let { s ->
        "authenticated=${s.authenticated} loggingIn=${s.loggingIn} booting=${s.booting} connection=${s.connection} error=${s.error} notice=${s.notice} selected=${s.selectedSessionId} ws=${s.selectedWorkspaceId} history=${s.sessionHistory.size}/${s.sessionHistoryWorkspaceId}/${s.sessionHistoryLoading}/${s.sessionHistoryFilter}"
    } ?: "no activity"

    /** Pumps until [condition] holds, else fails with what the screen shows. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump(0)
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms; screen: ${texts()}; app: ${summary()}")
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of real time pass for the app: the main looper runs and its clock follows the real one. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun pump(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((now - lastReal) / 1_000_000).coerceAtLeast(1)))
            lastReal = now
            // Robolectric draws no frames; Compose measures and places (and composes lazy lists) here.
            windows().forEach { window -> composeRoots(window).forEach { it.measureAndLayoutForTest() } }
            if (ms > 0) Thread.sleep(15)
        } while (System.nanoTime() < end)
    }

    private fun best(controls: List<Control>, text: String): Control? =
        controls.firstOrNull { c -> c.texts.any { it.equals(text, ignoreCase = true) } }
            ?: controls.firstOrNull { c -> c.texts.any { it.contains(text, ignoreCase = true) } }

    /** The window root views, bottom to top (the activity, then dialogs and pop-ups). */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOfNotNull(controller?.get()?.window?.decorView)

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
        return out
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * Robolectric keeps library statics from one test to the next while each test gets a new app: the
 * snapshot-apply loop started by an earlier test may wait for a main-looper message that the reset
 * dropped (the next activity then never recomposes), and FileProvider keeps the earlier test's
 * directories. Both start afresh, as in a new process (the main dispatcher is rebound by AppDriver).
 * The app's preferences (saved workspace and session, draft, queue, login) are kept too, in the first
 * test's data directory; they are deleted, as on a new install.
 */
internal fun resetSandboxStatics() {
    val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
    listOf("started", "sent").forEach { name ->
        (manager.getDeclaredField(name).apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
    }
    val paths = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
    synchronized(paths) { paths.clear() }
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    app.dataDir.resolve("shared_prefs").list()?.forEach { app.deleteSharedPreferences(it.removeSuffix(".xml")) }
}
