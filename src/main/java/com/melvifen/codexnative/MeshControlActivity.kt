/*
 * Hosts a full-screen WebView that loads only https pages on one fixed host and drives a remote
 * desktop page inside it. After each trusted page finishes loading, a main-thread Runnable injects
 * a script up to 60 times, 500 ms apart. The script starts the page's desktop connection and then
 * turns the canvas into a touchpad, and its return value decides whether the Runnable runs again.
 * Overlay buttons call into the page or close the activity, and a document-picker launcher answers
 * the page's file chooser. onDestroy stops the retry loop, answers any pending chooser, tears down
 * the WebView and clears all cookies.
 */
package com.melvifen.codexnative

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MeshControlActivity : ComponentActivity() {
  private lateinit var webView: WebView
  /**
   * Bound to the main looper so the retry Runnable and its evaluateJavascript calls run on the UI
   * thread.
   */
  private val autoConnectHandler = Handler(Looper.getMainLooper())
  /**
   * Reset to 0 by onPageFinished; run stops at 60, so one page gets at most about 350 + 59 * 500
   * ms, roughly 30 seconds of tries.
   */
  private var autoConnectAttempts = 0
  // Installs the touchpad helper and starts the remote desktop, retrying until the page reports it is ready.
  private val autoConnect = object : Runnable {
    // Each run injects one script and schedules the next only from the result callback, so a chain
    // has at most one injection in flight. The chain ends if the WebView was never created, the
    // activity is finishing or destroyed, or the attempt limit is reached.
    override fun run() {
      if (!this@MeshControlActivity::webView.isInitialized) return
      if (isFinishing || isDestroyed || autoConnectAttempts >= 60) return
      autoConnectAttempts += 1
      // One finger moves a virtual pointer kept in canvas pixels by the drag times the
      // canvas-to-CSS ratio times 1.25. Two fingers send wheel events of dy*8. A tap under 500 ms
      // with at most 8 px of travel left-clicks, and a 650 ms hold without that travel
      // right-clicks. On a 1920 px canvas shown 960 px wide, a 10 px drag moves 10*2*1.25 = 25 px,
      // clamped to 0..1920. Messages go out only while desktop.m.State is 3, and the installer
      // does nothing if the canvas is missing or already marked.
      webView.evaluateJavascript(
        """
        (() => {
          try {
            window.__codexInstallTouchpad = window.__codexInstallTouchpad || (() => {
              const canvas = document.getElementById("Desk");
              if (!canvas || canvas.dataset.codexTouchpad === "1") return false;
              canvas.dataset.codexTouchpad = "1";
              canvas.style.touchAction = "none";
              const chrome = [
                "mastheadx", "masthead", "topbar", "p11deviceNameHeader", "footer",
                "column_l_bottomgap", "p10deskTopTable", "deskarea1", "deskarea4"
              ];
              chrome.forEach((id) => {
                const item = document.getElementById(id);
                if (item) item.style.setProperty("display", "none", "important");
              });
              let style = document.getElementById("codex-screen-only");
              if (!style) {
                style = document.createElement("style");
                style.id = "codex-screen-only";
                style.textContent = `
                  html,body,#p11,#p10desktop,#DeskParent{margin:0!important;padding:0!important;width:100%!important;height:100%!important;max-width:none!important;max-height:none!important;overflow:hidden!important;background:#000!important}
                  .deskButton{display:none!important}
                  #deskarea3{position:relative!important;margin:0!important;inset:0!important}
                `;
                document.head.appendChild(style);
              }
              const state = {
                x: Math.max(1, canvas.width / 2),
                y: Math.max(1, canvas.height / 2),
                startX: 0,
                startY: 0,
                lastX: 0,
                lastY: 0,
                startedAt: 0,
                moved: false,
                rightClicked: false,
                longTimer: 0,
                scrolling: false,
              };
              const stop = (event) => {
                event.preventDefault();
                event.stopPropagation();
                event.stopImmediatePropagation();
              };
              const model = () => (
                typeof desktop === "object" && desktop && desktop.m && desktop.m.State === 3
                  ? desktop.m : null
              );
              const eventAt = (button = 0, wheelDelta = 0) => {
                const rect = canvas.getBoundingClientRect();
                const width = Math.max(1, canvas.width);
                const height = Math.max(1, canvas.height);
                return {
                  pageX: window.scrollX + rect.left + (state.x / width) * rect.width,
                  pageY: window.scrollY + rect.top + (state.y / height) * rect.height,
                  button,
                  which: button === 2 ? 3 : (button === 1 ? 2 : 1),
                  wheelDelta,
                  preventDefault() {},
                  stopPropagation() {},
                };
              };
              const sendMove = () => {
                const m = model();
                if (m) m.SendMouseMsg(m.KeyAction.NONE, eventAt());
              };
              const click = (right = false) => {
                const m = model();
                if (!m) return;
                const event = eventAt(right ? 2 : 0);
                m.SendMouseMsg(m.KeyAction.DOWN, event);
                m.SendMouseMsg(m.KeyAction.UP, event);
              };
              window.__codexRightClick = () => click(true);
              canvas.addEventListener("touchstart", (event) => {
                stop(event);
                window.clearTimeout(state.longTimer);
                state.scrolling = event.touches.length >= 2;
                const touch = event.touches[0];
                state.startX = state.lastX = touch.clientX;
                state.startY = state.lastY = touch.clientY;
                state.startedAt = Date.now();
                state.moved = false;
                state.rightClicked = false;
                if (!state.scrolling) {
                  state.longTimer = window.setTimeout(() => {
                    if (!state.moved) {
                      click(true);
                      state.rightClicked = true;
                    }
                  }, 650);
                }
              }, { capture: true, passive: false });
              canvas.addEventListener("touchmove", (event) => {
                stop(event);
                const touch = event.touches[0];
                const dx = touch.clientX - state.lastX;
                const dy = touch.clientY - state.lastY;
                state.lastX = touch.clientX;
                state.lastY = touch.clientY;
                if (Math.abs(touch.clientX - state.startX) + Math.abs(touch.clientY - state.startY) > 8) {
                  state.moved = true;
                  window.clearTimeout(state.longTimer);
                }
                const m = model();
                if (!m) return;
                if (event.touches.length >= 2 || state.scrolling) {
                  state.scrolling = true;
                  if (Math.abs(dy) >= 1) m.SendMouseMsg(m.KeyAction.SCROLL, eventAt(0, dy * 8));
                } else {
                  const scaleX = Math.max(1, canvas.width / Math.max(1, canvas.clientWidth));
                  const scaleY = Math.max(1, canvas.height / Math.max(1, canvas.clientHeight));
                  state.x = Math.max(0, Math.min(canvas.width, state.x + dx * scaleX * 1.25));
                  state.y = Math.max(0, Math.min(canvas.height, state.y + dy * scaleY * 1.25));
                  sendMove();
                }
              }, { capture: true, passive: false });
              const finishTouch = (event) => {
                stop(event);
                window.clearTimeout(state.longTimer);
                if (!state.scrolling && !state.moved && !state.rightClicked && Date.now() - state.startedAt < 500) {
                  click(false);
                }
                if (event.touches.length === 0) state.scrolling = false;
              };
              canvas.addEventListener("touchend", finishTouch, { capture: true, passive: false });
              canvas.addEventListener("touchcancel", finishTouch, { capture: true, passive: false });
              return true;
            });
            if (window.__codexDesktopStarted) {
              window.__codexInstallTouchpad();
              return "done";
            }
            const sharing = location.pathname === "/sharing";
            if (sharing &&
                typeof connectDesktop === "function" &&
                typeof agentPresent !== "undefined" && agentPresent &&
                (typeof desktop === "undefined" || desktop === null)) {
              window.__codexDesktopStarted = true;
              if (typeof attemptWebRTC !== "undefined") attemptWebRTC = false;
              connectDesktop(null, 1);
              if (typeof deskToggleFull === "function" &&
                  (typeof fullscreen === "undefined" || fullscreen === false)) {
                deskToggleFull({ shiftKey: false });
              }
              window.setTimeout(window.__codexInstallTouchpad, 300);
              return "started";
            }
            if (typeof connectDesktop === "function" &&
                typeof currentNode === "object" && currentNode &&
                (currentNode.conn & 1) &&
                (typeof desktop === "undefined" || desktop === null)) {
              window.__codexDesktopStarted = true;
              if (typeof attemptWebRTC !== "undefined") attemptWebRTC = false;
              connectDesktop(null, 1);
              if (typeof deskToggleFull === "function" &&
                  (typeof fullscreen === "undefined" || fullscreen === false)) {
                deskToggleFull({ shiftKey: false });
              }
              window.setTimeout(window.__codexInstallTouchpad, 300);
              return "started";
            }
            return "waiting";
          } catch (_) { return "waiting"; }
        })()
        """.trimIndent()
      ) { result ->
        if (result != "\"started\"" && result != "\"done\"") {
          // The result arrives JSON-encoded, hence the quoted strings. "started" means
          // connectDesktop(null, 1) was just called, either on a /sharing page with an agent
          // present or for a node whose conn has bit 1 set. "done" means a desktop was already
          // started. "waiting", null, or an error caught in the script posts this Runnable again.
          autoConnectHandler.postDelayed(this, 500)
        }
      }
    }
  }
  /**
   * Holds the page's pending chooser callback. Each callback is answered once: with the picked
   * URIs, or with null when a newer chooser replaces it or the activity is destroyed.
   */
  private var fileCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Registered as a field initializer because result launchers must be registered before the
   * activity starts. A cancelled picker yields an empty list, so the page receives an empty array.
   */
  private val filePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
    fileCallback?.onReceiveValue(uris.toTypedArray())
    fileCallback = null
  }

  /**
   * Rejects the start URL before building anything. configureWebView runs before loadUrl so that
   * the settings and clients apply to the first load.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enterImmersiveMode()
    val url = intent.getStringExtra(EXTRA_URL)
    // A missing extra is null and fails isTrusted, so url!! below cannot throw.
    if (!isTrusted(url)) {
      Toast.makeText(this, "Lien de contrôle refusé.", Toast.LENGTH_LONG).show()
      finish()
      // finish() only schedules the close; without this return, onCreate would go on to load the
      // rejected URL.
      return
    }

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
    }
    webView = WebView(this).also { view ->
      root.addView(view, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ))
    }
    // Calls the page's toggleKeyboard when it is defined and otherwise focuses the softKeyboard
    // element. The WebView takes focus first so that element focus can take effect.
    val keyboard = Button(this).apply {
      text = "⌨"
      textSize = 18f
      minWidth = dp(48)
      setOnClickListener {
        webView.requestFocus()
        webView.evaluateJavascript(
          "if(typeof toggleKeyboard==='function'){toggleKeyboard()}" +
            "else{const x=document.getElementById('softKeyboard');if(x){x.focus()}}",
          null
        )
      }
    }
    // Does nothing until the touchpad installer has defined window.__codexRightClick, and clicks
    // at the virtual pointer's current position.
    val rightClick = Button(this).apply {
      text = "Clic droit"
      isAllCaps = false
      textSize = 12f
      setOnClickListener {
        webView.evaluateJavascript("if(window.__codexRightClick){window.__codexRightClick()}", null)
      }
    }
    val close = Button(this).apply {
      text = "×"
      isAllCaps = false
      textSize = 22f
      minWidth = dp(48)
      setOnClickListener { finish() }
    }
    val controls = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      alpha = 0.82f
      addView(keyboard, LinearLayout.LayoutParams(dp(52), dp(46)))
      addView(rightClick, LinearLayout.LayoutParams(dp(92), dp(46)))
      addView(close, LinearLayout.LayoutParams(dp(52), dp(46)))
    }
    root.addView(controls, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.BOTTOM or Gravity.END
    ).apply {
      rightMargin = dp(8)
      bottomMargin = dp(8)
    })
    setContentView(root)

    configureWebView()
    webView.loadUrl(url!!)
    // Back moves through WebView history first and closes the activity only from the first page.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (webView.canGoBack()) webView.goBack() else finish()
      }
    })
  }

  /**
   * Truncates rather than rounds: 46 dp at density 2.625 is 120.75, so this returns 120.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * Draws edge to edge, extends into short-edge cutouts on API 28 and up, and hides the system
   * bars, which return briefly on a swipe.
   */
  private fun enterImmersiveMode() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes = window.attributes.apply {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }
    WindowInsetsControllerCompat(window, window.decorView).apply {
      hide(WindowInsetsCompat.Type.systemBars())
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Hides the bars again each time the window regains focus, for example after the file picker
    // closes.
    if (hasFocus) enterImmersiveMode()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun configureWebView() {
    WebView.setWebContentsDebuggingEnabled(false)
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = false
      allowFileAccess = false
      allowContentAccess = true
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      javaScriptCanOpenWindowsAutomatically = false
      setSupportMultipleWindows(false)
      builtInZoomControls = true
      displayZoomControls = false
      safeBrowsingEnabled = true
      userAgentString = "$userAgentString CodexConsoleMesh/1.0"
    }
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      // Only first-party cookies are accepted. onDestroy wipes the app-wide store, so a login
      // lasts one activity lifetime.
      setAcceptThirdPartyCookies(webView, false)
    }
    webView.webViewClient = object : WebViewClient() {
      // Returning true cancels the navigation, so links to any other host, scheme or port, or
      // links with user info, are dropped rather than opened.
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
      ): Boolean = !isTrusted(request.url.toString())

      override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
      ) = handler.cancel()

      // Restarts the auto-connect chain from attempt 0 after 350 ms. Removing any pending run
      // first keeps two chains from overlapping when pages finish in quick succession.
      override fun onPageFinished(view: WebView, url: String) {
        if (isTrusted(url)) {
          autoConnectAttempts = 0
          autoConnectHandler.removeCallbacks(autoConnect)
          autoConnectHandler.postDelayed(autoConnect, 350)
        }
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      // Answers an older pending callback with null before storing the new one. Returning true
      // tells the WebView that the result will come through the callback.
      override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
      ): Boolean {
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        filePicker.launch(arrayOf("*/*"))
        return true
      }
    }
  }

  private fun isTrusted(value: String?): Boolean {
    val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return false
    return uri.scheme == "https" &&
      uri.host == TRUSTED_HOST &&
      uri.userInfo == null &&
      (uri.port == -1 || uri.port == 443)
  }

  /**
   * Cancels queued runs before the WebView is torn down, so none can script it afterwards.
   * Teardown happens only if onCreate got far enough to create the WebView.
   */
  override fun onDestroy() {
    autoConnectHandler.removeCallbacks(autoConnect)
    fileCallback?.onReceiveValue(null)
    fileCallback = null
    if (::webView.isInitialized) {
      webView.stopLoading()
      webView.loadUrl("about:blank")
      webView.clearHistory()
      webView.removeAllViews()
      webView.destroy()
    }
    CookieManager.getInstance().removeAllCookies(null)
    super.onDestroy()
  }

  companion object {
    /**
     * Intent extra that carries the start URL; a value that fails isTrusted closes the activity at
     * once.
     */
    const val EXTRA_URL = "mesh_control_url"
    private const val TRUSTED_HOST = "control.example"
  }
}
