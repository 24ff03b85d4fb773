/*
 * Tests the module activity end to end under Robolectric against a local HTTP server. The tests
 * cover deep links, intent extras, back navigation, permission and cookie-cleanup startup, modal
 * chrome, failures, sign-out and in-page links, plus the request, stack and URL helpers beneath
 * them. Before each test the server starts on a free port, the URL creator is pointed at it and a
 * session cookie is seeded. Every served path is recorded, so tests can assert which pages were
 * fetched and in what order.
 */
package welbemex.kurogo

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import content.ContentStackManipulation.*
import content.Session
import content.UrlStackEntry
import content.navigation.PageRequest
import content.request.*
import content.viewmodel.*
import contentflow.*
import contentstack.*
import contentstack.ContentStackEvent.Type.*
import host.ContentHost.TAB
import kgourl.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import web.WebRequest
import welbemex.kurogo.activity.ModuleActivity
import welbemex.kurogo.cookies.AppExitCookieCleanupService
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ModuleActivityTest {
    private val hits = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, and base is read from the bound address so it
     * always matches.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}/"
    /**
     * A getter, so each read queries the cookie manager afresh and sees cookies after they are
     * cleared.
     */
    private val cookies get() = CookieManager.getInstance().getCookie(base)

    @Before
    fun serve() {
        // The path is recorded before responding, so hits keeps fetch order, repeated reloads
        // included.
        server.createContext("/") { x ->
            val path = x.requestURI.path.also { hits += it }
            // Every path gets status 200 except /fail, which gets 500. Length 0 sends a body of
            // any length.
            x.sendResponseHeaders(if (path == "/fail") 500 else 200, 0)
            x.responseBody.use { it.write("<p>$path</p>".toByteArray()) }
        }
        server.start()
        KgoUrlCreator.init(base, "kgo")
        // A cookie without expiry is a session cookie, so sign-out and the cleanup service have
        // something to remove.
        CookieManager.getInstance().setCookie(base, "s=1")
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Opens the activity with an ACTION_VIEW intent that carries the link as its data.
     */
    private fun open(link: String) = launch { setAction(Intent.ACTION_VIEW).data = Uri.parse(link) }

    /**
     * Polls until the web view's last loaded HTML is the server's echo of path.
     */
    private fun ModuleActivity.shows(path: String) = expect { shown?.data == "<p>$path</p>" }

    @Test
    fun deepLinkShowsPageAndBackReturns() {
        val activity = open("kgo://a.html").get()
        activity.shows("/a.html")
        // A deep link keeps the home page under the linked page, hence two entries and hits
        // listing / before /a.html.
        assertEquals(2, activity.model.contentStack.entries.size)
        // The loaded URL carries internal type and navigation-parent query markers added to the
        // link.
        assertTrue(activity.shown!!.baseUrl.endsWith("a.html?_kgourl_type=internal&_kgourl_navigationparent=internal"))
        activity.onBackPressedDispatcher.onBackPressed()
        activity.shows("/")
        assertEquals(listOf("/", "/a.html"), hits)
        // Going back from the last remaining entry finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun extraAndNewIntentOpenPages() {
        launch { putExtra("url", base + "b.html") }.get().shows("/b.html")
        // The URL creator rejects a mailto link, so only the home page shows and it sits alone on
        // the stack.
        val controller = open("mailto:x@y")
        controller.get().shows("/")
        assertEquals(1, controller.get().model.contentStack.entries.size)
        // A new intent on the running activity navigates it to the linked page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("kgo://a.html"))).get().shows("/a.html")
    }

    @Test
    fun asksForNotificationsAndStartsCookieCleanup() {
        val activity = launch().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        // A grant result of 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertTrue(ShadowLog.getLogsForTag("Kurogo").any { it.msg == "Permission allowed" })
        assertNotNull(shadowOf(app).nextStartedService)
        // With this metadata flag set to false, a fresh launch starts no cleanup service.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("IsEnabledAggressiveSessionCookieClearance", "false")
        launch()
        assertNull(shadowOf(app).nextStartedService)
        // Drives the service through start and task removal, after which no cookie remains for
        // base.
        Robolectric.buildService(AppExitCookieCleanupService::class.java).create().startCommand(0, 1).get().onTaskRemoved(null)
        assertNull(cookies)
    }

    @Test
    fun modalHidesActionBar() {
        val activity = launch { putExtra("modal", true) }.get()
        activity.shows("/")
        val bar = activity.actionBar!!
        // In modal mode, losing window focus hides the bar and regaining it shows the bar again.
        activity.onWindowFocusChanged(false)
        expect { !bar.isShowing }
        activity.onWindowFocusChanged(true)
        expect { bar.isShowing }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val ime = WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build()
        // Forwards the keyboard-visible insets to the content's first child, after which the bar
        // is expected to be hidden.
        content.setOnApplyWindowInsetsListener { _, _ -> content.getChildAt(0).dispatchApplyWindowInsets(ime) }
        content.dispatchApplyWindowInsets(ime)
        expect { !bar.isShowing }
    }

    @Test
    fun subtitleRefreshFailureAndSignOut() {
        val activity = launch { putExtra("url", base + "fail") }.get()
        // The 500 response surfaces as a toast that names the failed URL.
        expect { ShadowToast.getTextOfLatestToast() == "Could not load ${base}fail" }
        val settings = app.getSharedPreferences("settings", 0).apply { edit().putString("account", "ann").commit() }
        // An OK result refreshes the page, so /fail is fetched a second time and the subtitle
        // picks up the stored account.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null)
        expect { activity.actionBar?.subtitle == "ann" && hits == listOf("/", "/fail", "/fail") }
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Reporting the active network as lost to every registered callback switches the subtitle
        // to Offline.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        expect { activity.actionBar?.subtitle == "Offline" }
        val pipeline = activity.model.pipeline
        // Signing out is expected to clear the settings, the cookies and the page-update replay
        // cache.
        pipeline.session.events.tryEmit(Session.Event.SIGNED_OUT)
        expect { settings.all.isEmpty() && cookies == null && pipeline.dependencies.pageUpdates.replayCache.isEmpty() }
    }

    @Test
    fun linksAndUpdatesInPages() {
        val activity = launch().get()
        activity.shows("/")
        val web = activity.findViewById<WebView>(R.id.web_view)
        // A link on the same base that is clicked inside the page loads inside the app.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, base + "b.html")
        activity.shows("/b.html")
        val pipeline = activity.model.pipeline
        // Requesting the shown URL again reloads it, making a third hit, without pushing, so the
        // stack stays at two entries.
        pipeline.dependencies.contentRequests.tryEmit(WebRequest(base + "b.html"))
        expect { hits == listOf("/", "/b.html", "/b.html") }
        assertEquals(2, pipeline.contentStack.entries.size)
        // A link to a foreign host is handed to an external activity instead.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://other.test/x")
        idle()
        assertEquals("other.test", shadowOf(activity).nextStartedActivity.data?.host)
        val page = pipeline.screenState.page.value!!
        // The bridge's scrollToTop resets the stored position from 5 to 0.
        page.scrollPosition = 5
        page.javascriptBridge.scrollToTop()
        expect { page.scrollPosition == 0 }
    }

    @Test
    fun openPageSendsRequests() {
        val pipeline = launch().get().model.pipeline
        val sent = mutableListOf<PageRequest>()
        pipeline.scope.launch { pipeline.navigator.requests.collect { sent += it } }
        val page = pipeline.requestHost.tabRequestFactory(ContentRequestKey(base + "p"))
        // This call resolves relative "x" against base with an explicit Push and no reload. The
        // bare call falls back to the page's own URL, the Default action and a reload of true.
        page.openPage("x", Push, addToStack = true, reload = false)
        page.openPage()
        assertEquals(
            listOf(listOf(base + "x", PageOptions("x", false), Push, false), listOf(base + "p", PageOptions(base + "p", true), Default, true)),
            sent.map { listOf(it.navigation.absoluteUrl(), it.options, it.stackAction, it.reload) }
        )
        // A mailto link sends no request. Instead it sets refreshTrigger to true and dismisses the
        // page's dialog.
        page.refreshTrigger.value = null
        page.dialog = Dialog(app)
        page.openPage("mailto:x@y")
        assertEquals(2, sent.size)
        assertEquals(true, page.refreshTrigger.value)
        assertTrue(shadowOf(page.dialog).hasBeenDismissed())
    }

    @Test
    fun pageUpdatesReachTheirPage() {
        val pipeline = launch().get().model.pipeline
        val factory = pipeline.requestHost.tabRequestFactory
        val page = factory(ContentRequestKey("p"))
        val seen = mutableListOf<Any?>()
        page.mergedContent.observeForever { seen += it }
        // An update reaches page "p" when either its address or its main page is "p". The pair (x,
        // y) matches neither, so only "xp" and "py" are seen.
        for ((address, main) in listOf("x" to "p", "p" to "y", "x" to "y")) {
            pipeline.dependencies.pageUpdates.tryEmit(PageUpdate(PageUpdate.PageContext(address, main), PageUpdate.Payload(address + main)))
        }
        expect { seen == listOf("xp", "py") }
        // The factory returns the same page for an equal key and a different page for another key.
        assertEquals(factory(ContentRequestKey("p")), page)
        assertNotEquals(factory(ContentRequestKey("q")), page)
    }

    @Test
    fun requestHostCreatesAndDispatchesRequests() {
        val pipeline = launch().get().model.pipeline
        val routed = mutableListOf<Any?>()
        val lookup = ContentRequestViewModelLookup(pipeline.scope)
        val factory = pipeline.requestHost.tabRequestFactory
        // The last argument records each routed stack entry, so the test can check what
        // loadRequest sends on.
        val host = ContentRequestHost(pipeline.scope, { _, _ -> null }, factory, factory, lookup, lookup, { routed += it.entry })
        fun entry(link: String?) = host.createRequest(TAB, link?.let(KgoUrlCreator::create)).entry as UrlStackEntry?
        assertEquals(listOf(null, null, NoHistory, Push), listOf(null, "http://o/", "a?_kgourl_history=none", "a").map { entry(it)?.history })
        val entry = entry("a")!!
        val page = lookup.getOrCreate(ContentRequestKey(entry), factory)
        pipeline.scope.launch {
            // Popping a URL entry routes a copy marked Pop that has the entry itself as previous.
            // A non-URL entry such as "x" is routed unchanged.
            host.loadRequest(host.createRequest(TAB, null), ContentStackEvent(POP, entry, listOf(entry)), lookup)
            host.loadRequest(host.createRequest(TAB, null), ContentStackEvent(POP, "x", listOf()), lookup)
        }
        expect { routed == listOf(entry.copy(history = Pop, previous = entry), "x") }
        // After the pop, the lookup no longer returns the earlier view model for that key.
        assertNotSame(page, lookup.getOrCreate(ContentRequestKey(entry), factory))
    }

    @Test
    fun collectorsPassOnlyTheirValues() = runBlocking<Unit> {
        val passed = mutableListOf<Any?>()
        val pop = ContentStackEvent(POP, null, listOf())
        // The content filter passes only POP events, and the binding filter passes only true.
        flowOf(ContentStackEvent(PUSH, null, listOf()), pop).collect(ContentFilterCollector(FlowCollector { passed += it }))
        flowOf(false, true).collect(BindingFilterCollector(FlowCollector { passed += it }))
        assertEquals(listOf(pop, true), passed)
        // A null reaching the binding filter throws NullPointerException.
        assertThrows(NullPointerException::class.java) { runBlocking { flowOf(null).collect(BindingFilterCollector {}) } }
    }

    @Test
    fun linksResolveOnTheBaseUrl() {
        assertEquals(base + "x/y", KgoUrlCreator.create("kgo://x/y")?.absoluteUrl())
        assertEquals(base + "a/b", KgoUrlCreator.create("a/b")?.absoluteUrl())
        assertNull(KgoUrlCreator.create("mailto:x@y"))
        // Setting a parameter replaces all of its repeated values with the single new one.
        val url = KgoUrl(Uri.parse("http://h/?a=1&a=2")).apply { setQueryParameter("a", "3") }
        assertEquals(listOf("3"), url.queryParameters()["a"])
    }
}
