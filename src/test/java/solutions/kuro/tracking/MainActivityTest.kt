/*
 * Robolectric tests that start MainActivity from its launcher intent, then call the WebViewClient
 * of the activity's single WebView directly with made-up requests and errors, and check what gets
 * loaded, stopped or reloaded. The view getters look up the content root, the WebView, its client
 * and its reload count again on every access, so they follow a WebView that has been replaced.
 * Timed retries are tested by idling the shadowed main looper for exact numbers of milliseconds.
 * The ThirdPartyCookies shadow replaces CookieManager.getInstance so that the per-WebView
 * third-party cookie flag can be read back.
 */
package solutions.kuro.tracking

import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.RoboCookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ThirdPartyCookies::class])
class MainActivityTest {

    /**
     * Tests compare lastLoadedUrl to this exact string, so the query must match, parameter for
     * parameter, the start URL the activity builds.
     */
    private val home = "https://tracker.example/kp/features/tracking/station.html" +
        "?kuroTv=1&kuroAppVersion=2.1.474&kuroAppBuild=474&kuroSourceCommit=7d468e9fce380d58"
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Expects the activity's content view to be one ViewGroup with the WebView at index 0; the
     * rendererGone test also expects exactly one child after a replacement.
     */
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val web get() = root.getChildAt(0) as WebView
    private val client get() = shadowOf(web).webViewClient
    /**
     * Counts reload() calls on the current WebView only, so a replacement WebView starts again
     * from zero.
     */
    private val reloads get() = shadowOf(web).reloadInvocations
    /**
     * One host-lookup failure, used for every simulated load error.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = ERROR_HOST_LOOKUP
        override fun getDescription() = "down"
    }

    /**
     * Builds a minimal GET request whose main flag separates main-frame loads from subresources;
     * the allowlist treats the two differently.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the client took over the load, meaning it was refused.
     */
    private fun refused(url: String, main: Boolean = true) = client.shouldOverrideUrlLoading(web, req(url, main))
    private fun fail() = client.onReceivedError(web, req(home), error)
    /**
     * Moves the paused main looper forward by ms and runs every task that is due by then, so a
     * retry due at t fires only when the advance reaches t.
     */
    private fun advance(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checks that the manifest's launcher entry points at MainActivity before building it;
        // setup() takes the activity through create, start and resume.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun launcherShowsNameAndIcon() {
        val pm = activity.packageManager
        assertEquals("Kuro Tracking", activity.applicationInfo.loadLabel(pm).toString())
        assertNotNull(activity.applicationInfo.loadIcon(pm))
        assertEquals("Kuro Tracking", activity.getString(R.string.app_name))
        assertEquals(Color.BLACK, activity.getColor(R.color.kuro_icon_background))
        assertNotNull(activity.getDrawable(R.drawable.ic_kuro_fg))
        assertTrue(activity.getDrawable(R.mipmap.ic_launcher) is LayerDrawable)
    }

    @Test
    fun startShowsOneFullScreenWebViewOnHome() {
        assertEquals(1, root.childCount)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.height)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        // The shadow reports true for any WebView never set, so false here means the activity
        // turned third-party cookies off for this view.
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web))
    }

    @Test
    fun navigationFollowsTheAllowlist() {
        assertFalse(refused(home))
        assertFalse(refused("https://tracker.example/login.html"))
        assertFalse(refused("https://tracker.example/api/state.json", main = false))
        // Loading about:blank first makes a later home load visible: a refusal posts the home load
        // to the looper, so the URL changes only after looper.idle().
        web.loadUrl("about:blank")
        assertTrue(refused("https://other.example/"))
        looper.idle()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        // Checked before idling: the home load from a main-frame refusal is never synchronous.
        assertTrue(refused("https://tracker.example/admin.html"))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        looper.idle()
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun allowlistRules() {
        // A doubled slash on the allowed host passes; a scheme with no host, plain http and any
        // other host are refused; data: is allowed only for subresources.
        assertFalse(refused("https://tracker.example//login.html"))
        assertTrue(refused("https:login.html", main = false))
        assertTrue(refused("http://tracker.example/login.html"))
        assertFalse(refused("about:blank"))
        assertTrue(refused("data:text/html,x"))
        assertFalse(refused("data:text/html,x", main = false))
        assertFalse(refused("blob:https://tracker.example/1", main = false))
        assertTrue(refused("https://cdn.example/app.js", main = false))
    }

    @Test
    fun pageEventsBounceRefusedUrlsHome() {
        // Counts stopLoading calls so the test can see that each refused page event stopped the
        // load.
        val view = object : WebView(activity) {
            var stops = 0
            override fun stopLoading() { stops++ }
        }
        client.onPageStarted(view, "https://other.example/", null)
        client.doUpdateVisitedHistory(view, "https://tracker.example/admin.html", false)
        client.onPageFinished(view, "data:text/html,x")
        // Each of the three callbacks stops a refused URL once and loads home on that view,
        // without idling the looper.
        assertEquals(3, view.stops)
        assertEquals(home, shadowOf(view).lastLoadedUrl)
        // Allowed URLs in page events cause no stop and no load, so about:blank stays the last
        // URL.
        view.loadUrl("about:blank")
        client.onPageStarted(view, home, null)
        client.onPageFinished(view, "https://tracker.example/login.html")
        assertEquals(3, view.stops)
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun failedLoadsRetryWithBackoff() {
        // A subresource failure never schedules a retry, even after five minutes.
        client.onReceivedError(web, req(home, main = false), error)
        advance(300_000)
        assertEquals(0, reloads)
        // Delays in seconds double from 5 up to a 300 cap. Each round fails a main-frame load and
        // finishes it; one millisecond before s seconds there are still n reloads, and at s
        // seconds there are n + 1.
        for ((n, s) in listOf(5L, 10, 20, 40, 80, 160, 300, 300).withIndex()) {
            // A failed main-frame load still ends in onPageFinished.
            client.onPageStarted(web, home, null)
            fail()
            client.onPageFinished(web, home)
            advance(s * 1000 - 1)
            assertEquals(n, reloads)
            advance(1)
            assertEquals(n + 1, reloads)
        }
        // A page that finishes with no error resets the backoff, so the next failure retries after
        // 5 s again, giving reload 9.
        client.onPageStarted(web, home, null)
        client.onPageFinished(web, home)
        fail()
        advance(5_000)
        assertEquals(9, reloads)
    }

    @Test
    fun backLoadsHome() {
        // Back must load home instead of going back through history, so goBack is never called.
        web.loadUrl("https://tracker.example/login.html")
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertEquals(0, shadowOf(web).goBackInvocations)
    }

    @Test
    fun rendererGoneReplacesTheWebView() {
        val old = web
        val oldClient = client
        // Schedules a retry on the old view before the crash; after the swap it still shows up as
        // exactly one reload on the new view at 5 s.
        fail()
        // Returning true reports the renderer loss as handled, which keeps the app process alive.
        assertTrue(oldClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNull(old.parent)
        assertNotSame(old, web)
        assertEquals(1, root.childCount)
        // The new WebView gets a client of the same class, so the allowlist and retries still
        // apply.
        assertEquals(oldClient.javaClass, client.javaClass)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        advance(5_000)
        assertEquals(1, reloads)
    }

    @Test
    fun lifecycleReachesTheWebView() {
        assertTrue(shadowOf(web).wasOnResumeCalled())
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        val last = web
        // A retry pending at destroy must never fire, even after 300 s on the destroyed view.
        fail()
        controller.stop().destroy()
        assertTrue(shadowOf(last).wasDestroyCalled())
        advance(300_000)
        assertEquals(0, shadowOf(last).reloadInvocations)
    }

    @Test
    @Suppress("DEPRECATION")
    fun oldApiPaths() {
        // From API 24 the request override decides; from API 23 the WebResourceError overload.
        assertNull(client.shouldInterceptRequest(web, req("https://tracker.example/admin.html")))
        client.onReceivedError(web, ERROR_HOST_LOOKUP, "down", home)
        advance(5_000)
        assertEquals(0, reloads)

        // Setting SDK_INT to 22 through reflection sends the client down its pre-24 and pre-23
        // paths for the rest of this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        web.loadUrl("about:blank")
        // A refused request is answered with an empty text/plain body (read gives -1 straight
        // away), and home is posted to the looper.
        val body = client.shouldInterceptRequest(web, req("https://tracker.example/admin.html"))!!
        assertEquals("text/plain", body.mimeType)
        assertEquals(-1, body.data.read())
        looper.idle()
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        // An allowed URL returns null, so the WebView loads it normally.
        assertNull(client.shouldInterceptRequest(web, req(home)))
        client.onReceivedError(web, ERROR_HOST_LOOKUP, "down", home)
        advance(5_000)
        assertEquals(1, reloads)
        // The String overload refuses a null URL and other hosts, and lets through a plain asset
        // on the tracker host.
        assertTrue(client.shouldOverrideUrlLoading(web, null as String?))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://tracker.example/img.png"))
    }
}

/** Robolectric's cookie manager drops the per-WebView third-party setting; this one keeps it. */
@Implements(CookieManager::class)
class ThirdPartyCookies {
    /**
     * One manager is kept in the companion object and returned on every getInstance call, so
     * settings made by the activity can be read back by the test.
     */
    companion object {
        private val manager = object : RoboCookieManager() {
            val thirdParty = mutableMapOf<WebView, Boolean>()
            override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) { thirdParty[webview] = accept }
            // Views never set default to true, which makes an explicit false the only way to pass
            // the cookie check.
            override fun acceptThirdPartyCookies(webview: WebView) = thirdParty[webview] ?: true
        }

        @JvmStatic @Implementation
        fun getInstance(): CookieManager = manager
    }
}
