package solutions.kuro.tracking

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.io.ByteArrayInputStream

/*
 * The kiosk's entire UI: one WebView pinned to the station page.
 * Every navigation that isn't an allowlisted scheme/host/path is refused
 * and bounced straight back to the tracking page.
 */
class MainActivity : ComponentActivity() {

    private lateinit var root: FrameLayout
    private var web: WebView? = null
    private val handler = Handler(Looper.getMainLooper())
    private var retryDelayMs = INITIAL_RETRY_MS
    private var loadFailed = false

    /**
     * Resolves to "tracker.example", the host compared in allowed().
     */
    private val kuroHost = Uri.parse(BuildConfig.BASE_URL).host.orEmpty()

    private fun home(): String = BuildConfig.BASE_URL + BuildConfig.PAGE +
        "?kuroTv=1" +
        "&kuroAppVersion=" + BuildConfig.VERSION_NAME +
        "&kuroAppBuild=" + BuildConfig.VERSION_CODE +
        "&kuroSourceCommit=" + BuildConfig.SOURCE_COMMIT

    // Back never navigates history; it always returns to the home page.
    private val backPressed = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = goHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unattended screen: keep it on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this).apply { fitsSystemWindows = true }
        setContentView(root)

        // First-party cookies only; third-party cookies are disabled per WebView.
        CookieManager.getInstance().setAcceptCookie(true)

        createWebView()
        web?.loadUrl(home())

        onBackPressedDispatcher.addCallback(this, backPressed)
    }

    private fun goHome() {
        Log.i(TAG, "back -> home page")
        web?.loadUrl(home())
    }

    private fun createWebView() {
        val wv = WebView(this)
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wv.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }
        // DevTools inspection only for debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false)
        wv.webViewClient = KuroClient()
        root.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        web = wv
    }

    private fun allowed(uri: Uri, mainFrame: Boolean): Boolean {
        return when (uri.scheme) {
            "https" -> {
                // An https URL with no host is refused.
                val host = uri.host ?: return false
                if (host == kuroHost) {
                    // On the app's own host, subresources may use any path; only main-frame loads
                    // are held to the page list.
                    !mainFrame || pathAllowed(uri)
                } else {
                    // Other hosts: subresources only, and only the listed
                    // frame hosts or their subdomains.
                    !mainFrame && FRAME_HOSTS.any { host == it || host.endsWith(".$it") }
                }
            }
            "about" -> true
            // Subframes and subresources only; top-level data:/blob: is denied.
            "data", "blob" -> !mainFrame
            else -> false
        }
    }

    /** Path with duplicate slashes collapsed; an empty path becomes "/". */
    private fun cleanPath(uri: Uri): String {
        // For example "//login.html" becomes "/login.html", and a missing or empty path becomes
        // "/".
        return (uri.path ?: "/").ifEmpty { "/" }.replace(Regex("/{2,}"), "/")
    }

    /** Only the listed pages of the app's own host may be shown top-level. */
    private fun pathAllowed(uri: Uri) = cleanPath(uri) in MAIN_FRAME_PATHS

    private fun logBlocked(uri: Uri) {
        if (uri.host == kuroHost) {
            Log.i(TAG, "blocked path=${cleanPath(uri)}")
        } else {
            Log.i(TAG, "blocked navigation to host=${uri.host ?: uri.scheme}")
        }
    }

    /** A page load or history update that would leave the allowlist is
     *  stopped and replaced by the home page. */
    private fun bounceIfBlocked(view: WebView, url: String?): Boolean {
        // Without a URL there is nothing to check, and the load goes on.
        url ?: return false
        val uri = Uri.parse(url)
        if (allowed(uri, mainFrame = true)) return false
        logBlocked(uri)
        view.stopLoading()
        // The home path is in MAIN_FRAME_PATHS, so this reload passes the same check and cannot
        // bounce again.
        view.loadUrl(home())
        return true
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onPause() {
        // Kiosk cookies must land on disk before process death.
        CookieManager.getInstance().flush()
        web?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops pending retry reloads so none runs after the WebView is destroyed.
        handler.removeCallbacksAndMessages(null)
        web?.destroy()
        super.onDestroy()
    }

    private inner class KuroClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            if (allowed(url, request.isForMainFrame)) return false
            logBlocked(url)
            // A denied main-frame page on the app's own host snaps back home.
            if (request.isForMainFrame && url.host == kuroHost) {
                // The reload is posted instead of run inside the callback that is still deciding
                // this request; denied links to other hosts are just dropped.
                view.post { view.loadUrl(home()) }
            }
            return true
        }

        @Deprecated("API 21-23 path; the WebResourceRequest overload handles API 24+")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // A navigation without a URL is refused.
            url ?: return true
            val uri = Uri.parse(url)
            val deny = !allowed(uri, mainFrame = false)
            if (deny) logBlocked(uri)
            return deny
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && request.isForMainFrame &&
                !allowed(request.url, mainFrame = true)) {
                view.post {
                    view.stopLoading()
                    view.loadUrl(home())
                }
                // Below API 24 the request-based override above is not called, so main-frame loads
                // are checked here; an empty body replaces the refused page until the posted
                // reload runs.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            return null
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            if (bounceIfBlocked(view, url)) return
            loadFailed = false
            super.onPageStarted(view, url, favicon)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            if (bounceIfBlocked(view, url)) return
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (bounceIfBlocked(view, url)) return
            // Only an allowed page that finished without a load error resets the backoff, so the
            // next failure starts again at five seconds.
            if (!loadFailed) retryDelayMs = INITIAL_RETRY_MS
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only a failed main-frame load earns a retry, spaced out so a
            // down server is not hammered.
            if (!request.isForMainFrame) return
            scheduleRetry()
        }

        @Deprecated("API 21-22 path; the WebResourceError overload handles API 23+")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // On API 23 and up the overload above is called instead; this signature carries no
            // frame flag, so any error retries.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) scheduleRetry()
        }

        private fun scheduleRetry() {
            val delay = retryDelayMs
            loadFailed = true
            // Doubling backoff capped at five minutes; the current delay is used before doubling,
            // so waits run 5 s, 10 s, 20 s, 40 s, 80 s, 160 s, then 300 s each time.
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
            handler.postDelayed({ web?.reload() }, delay)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // The system killing the renderer must not kill the kiosk.
            root.removeView(view)
            view.destroy()
            // Pending retries call web?.reload(), so after this they reach the new WebView.
            web = null
            createWebView()
            web?.loadUrl(home())
            return true
        }
    }

    companion object {
        private const val TAG = "KuroTracking"
        private const val INITIAL_RETRY_MS = 5_000L
        private const val MAX_RETRY_MS = 5 * 60_000L

        // Subresource host suffixes the tracking page may load. Currently empty.
        private val FRAME_HOSTS = listOf<String>()

        // The only paths on the app's own host that may be shown top-level:
        // the tracking station page and the login form.
        private val MAIN_FRAME_PATHS = setOf(
            BuildConfig.PAGE,
            "/login.html",
        )
    }
}
