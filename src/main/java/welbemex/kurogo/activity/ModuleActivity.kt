/*
 * Hosts one module screen. onCreate wires the shared pipeline's session, loading, presentation and
 * chrome flows, then binds the content view model to an inflated layout and routes the current
 * intent. An atomic started flag guards the wiring, so those flows are launched only once per
 * pipeline in the pipeline and session scopes. The view binding and the lifecycleScope collectors
 * are rebuilt on every onCreate. URLs from deep links or a "url" extra become UrlStackEntry
 * objects opened on the content stack. onResume may start a cookie cleanup service depending on a
 * manifest metadata flag.
 */
package welbemex.kurogo.activity

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope

import content.ChromeCombiner
import content.ChromeStateCombiner
import content.ChromeUpdateHandler
import content.ConnectivityCombiner
import content.LoadRequestHandler
import content.LoadResultHandler
import content.NavigationHandler
import content.OpenUrlTask
import content.PipelineObserverTask
import content.PipelineRefreshTask
import content.PipelineStartTask
import content.PresentationCombiner
import content.PresentationFlowProducer
import content.PresentationStartTask
import content.PresentationUpdateHandler
import content.SessionEventHandler
import content.SessionPreferencesHandler
import content.SessionRefreshHandler
import content.SessionStartTask
import content.SessionStatusHandler
import content.ThemeFlow
import content.UrlStackEntry

import databinding.ModuleBinding

import filters.FilteredFlow

import handlers.ActivityResultEvent
import handlers.BackPressedHandler
import handlers.ContentEventCollector
import handlers.ContentStateCollector
import handlers.KeyboardVisibilityProducer
import handlers.ModuleViewModelInitializer
import handlers.NavigationObserver
import handlers.NavigationViewModelInitializer
import handlers.StyleHelperInitializer

import kgourl.KgoUrl
import kgourl.KgoUrlCreator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import welbemex.kurogo.application.KurogoApplication
import welbemex.kurogo.cookies.AppExitCookieCleanupService

import navigation.BackNavigation

import org.koin.android.ext.android.inject

import permissions.PermissionGatedFlow
import permissions.PermissionRequester
import permissions.PermissionResultCallback

import presentation.ContentStateFlow
import presentation.PresentationController

import screen.NavbarTransition
import screen.NavigationBar
import screen.NavbarTransitionRequest

import streams.StreamFlow

import ui.DistinctFlow
import ui.EventFlow
import ui.FlagFlow
import ui.LoadResultFlow
import ui.NonNullFlow
import ui.RequestMappingFlow
import ui.ScreenMappingFlow
import ui.StatusMappingFlow

import util.Logger

import viewbinding.BinderFactory
import viewbinding.ContentBinder

import web.WebRequest

class ModuleActivity : ComponentActivity() {

    private val viewModel by lazy(ModuleViewModelInitializer(this))

    /**
     * Injected through Koin. In onCreate its binders map picks a ContentBinder by the content view
     * model's runtime class.
     */
    private val binderFactory: BinderFactory by inject()

    private val viewModelHolder by lazy(NavigationViewModelInitializer(this))

    private val styleHelper by lazy(StyleHelperInitializer(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackNavigation.register(
            this.onBackPressedDispatcher,
            this,
            BackPressedHandler(this)
        )

        // Request permission to receive notifications at the start of the activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), hence
            // the version check. No request is made once the permission is granted, and the answer
            // returns through onRequestPermissionsResult.
            val permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                    PermissionResultCallback()
                )
            }
        }

        val pipeline = viewModel.pipeline
        val navigator = pipeline.navigator
        val pipelineScope = pipeline.scope
        val screenState = pipeline.screenState

        // The pipeline is only wired up once, even if the activity is recreated
        if (pipeline.started.compareAndSet(false, true)) {
            val session = pipeline.session
            val sessionScope = session.scope
            // The session start task is launched before its status, refresh, preference and event
            // flows are subscribed. Each handler receives the session it serves.
            sessionScope.launch(block = SessionStartTask(session))
            val sessionStatus = session.status
            // Status values are mapped and then deduplicated, so SessionStatusHandler runs only
            // when a value differs from the one before it.
            val statusChanges = StatusMappingFlow(sessionStatus, 1).distinctUntilChanged()
            statusChanges.onEach(SessionStatusHandler(session)).launchIn(sessionScope)
            val refreshes = session.refreshes
            refreshes.onEach(SessionRefreshHandler(session)).launchIn(sessionScope)
            val preferences = session.preferences.values
            preferences.onEach(SessionPreferencesHandler(session)).launchIn(sessionScope)
            val sessionEvents = session.events
            sessionEvents.onEach(SessionEventHandler(session)).launchIn(sessionScope)

            val loader = pipeline.loader
            val loadRequests = loader.requests
            // loader.requests feeds two branches. One is mapped into a stream. The other is
            // permission-gated, passed through LoadRequestHandler and filtered, then merged with
            // the loader's deduplicated results before both branches meet.
            val requestMapping = RequestMappingFlow(loadRequests, 1)
            val requestStream = StreamFlow(requestMapping, 1)
            val gatedRequests = PermissionGatedFlow(loadRequests, 1)
            val handledRequests = gatedRequests.onEach(LoadRequestHandler(loader))
            val filteredRequests = FilteredFlow(handledRequests, 2)
            val loadResults = loader.results
            val mergedResults = merge(filteredRequests, DistinctFlow(loadResults, 2))
            val allResults = merge(requestStream, LoadResultFlow(mergedResults, loader, 2))
            allResults.onEach(LoadResultHandler(pipeline)).launchIn(pipelineScope)
            pipelineScope.launch(block = PipelineStartTask(pipeline))

            val contentState = screenState.contentState
            val contentStateFlow = ContentStateFlow(contentState, 1)
            val chromeState = screenState.chromeState
            val chromeStateFlow = ScreenMappingFlow(chromeState, 1)
            // combine emits only after every source has produced a value, then again whenever any
            // of them changes. Chrome state is first paired with content state and then with
            // connectivity.
            val chrome = combine(chromeStateFlow, contentStateFlow, ChromeStateCombiner())
            // The connectivity and account states are LiveData, converted with asFlow so they can
            // join the coroutine flows.
            val connectivity = pipeline.connectivity.state.asFlow()
            val connectedChrome = combine(connectivity, chrome, ConnectivityCombiner())
            val themes = pipeline.themes
            val themeFlow = ThemeFlow(themes, 0)
            val accountState = pipeline.account.state.asFlow()
            val contentStateChanges = NonNullFlow(contentState, 1)
            val tracker = pipeline.tracker
            // The controller takes the theme, account, connectivity-aware chrome, content-state
            // and tracker inputs. The two collectors below update it, and PresentationStartTask
            // starts it.
            val presentation = PresentationController(
                themeFlow,
                accountState,
                connectedChrome,
                contentStateChanges,
                tracker
            )
            val presentationSource = flow(PresentationFlowProducer(pipeline))
            val contentFlags = FlagFlow(contentState, 1)
            val navigationRequests = navigator.requests
            val navigationEvents = EventFlow(navigationRequests, 1).distinctUntilChanged()
            // Adding Dispatchers.Main to the pipeline scope pins this presentation collector to
            // the main thread. The chrome collector below keeps the pipeline scope's own
            // dispatcher.
            combine(contentFlags, navigationEvents, presentationSource, PresentationCombiner())
                .onEach(PresentationUpdateHandler(presentation))
                .launchIn(pipelineScope + Dispatchers.Main)

            val chromeVisible = screenState.chromeVisible
            val chromeVisibility = DistinctFlow(chromeVisible, 0)
            val chromeEvents = screenState.chromeEvents
            val chromeReadiness = pipeline.chromeReadiness
            // ChromeUpdateHandler first runs only after visibility, chrome events and chrome
            // readiness have each emitted at least once.
            combine(chromeVisibility, chromeEvents, chromeReadiness, ChromeCombiner(pipeline))
                .onEach(ChromeUpdateHandler(presentation))
                .launchIn(pipelineScope)
            pipelineScope.launch(block = PipelineObserverTask(pipeline))
            pipelineScope.launch(block = PipelineRefreshTask(pipeline))
            // navigator.requests is collected twice: here for NavigationHandler, and once more,
            // deduplicated, inside the presentation combine above.
            navigator.requests.onEach(NavigationHandler(pipeline)).launchIn(pipelineScope)
            pipelineScope.launch(block = PresentationStartTask(pipeline, presentation))
        }

        val contentViewModel = viewModel.contentViewModel
        val viewModelClass = contentViewModel.javaClass
        // The lookup uses the exact runtime class of the content view model. A class with no
        // registered binder throws, so every content view model type needs an entry in binders.
        val binderProvider = binderFactory.binders[viewModelClass]
            ?: throw Exception("Unhandled ViewModel type: $viewModelClass, actual ViewModel: $contentViewModel")
        val viewBinder = binderProvider() as ContentBinder

        // Handle edge-to-edge rendering
        enableEdgeToEdge()

        // Both collectors run in lifecycleScope. Unlike the pipeline flows above, they start again
        // on every onCreate and end with this activity instance.
        lifecycleScope.launch(block = ContentStateCollector(contentViewModel, this))
        lifecycleScope.launch(block = ContentEventCollector(contentViewModel, this))

        // disableContrast is called only from Android 10 (Q), the first release with the
        // navigation bar contrast setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NavigationBar.disableContrast(window)
        }

        val root = ModuleBinding.inflate(layoutInflater)

        // The binder receives lifecycleScope, so work it launches is tied to this activity
        // instance. It is bound to the freshly inflated layout before that layout is set as the
        // content view.
        viewBinder.bind(lifecycleScope, root, contentViewModel)

        setContentView(root.root)

        viewModelHolder.events.observe(this, NavigationObserver(this))

        // Keep the view model informed about whether the soft keyboard is showing
        lifecycleScope.launch {
            val rootLayout = root.root
            // distinctUntilChanged drops repeated visibility values, and conflate keeps only the
            // latest one when the view model is slow to take them. emitAll keeps this coroutine
            // collecting until the callback flow ends or lifecycleScope is cancelled.
            val keyboardVisibility = callbackFlow(KeyboardVisibilityProducer(rootLayout))
                .distinctUntilChanged()
                .conflate()
            viewModel.keyboardVisible.emitAll(keyboardVisibility)
        }

        // Runs on every onCreate with the activity's current intent. Intents delivered to an
        // existing instance come in through onNewIntent instead.
        handleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code, result code and data are forwarded to the view model's activityResults
        // unchanged.
        viewModel.activityResults.send(ActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // KgoUrlCreator's baseUrl and scheme must both be set before any intent is handled;
        // otherwise handleIntent throws.
        if (KgoUrlCreator.baseUrl == null || KgoUrlCreator.scheme == null) {
            throw Exception("KgoUrlCreator.init() must be called before calling create()")
        }

        // handle deep linking case
        val action = intent.action
        val data = intent.data
        var kgoUrl: KgoUrl? = null
        // An intent is treated as a deep link only when it has both an action and a data URI.
        // create may still return null, which leaves kgoUrl unset.
        if (action != null && data != null) {
            kgoUrl = KgoUrlCreator.create(data.toString())
            kgoUrl?.let {
                // Non-external deep links are tagged. _kgourl_type is set to internal only if it
                // is absent. _kgourl_navigationparent becomes internal when it is missing, empty
                // or "current". For example, a single value current becomes internal, but the
                // values [a, current] join to "a, current" and are kept.
                if (!it.isExternal()) {
                    val query = it.query
                    if (query == null || !query.containsKey("_kgourl_type")) {
                        it.setQueryParameter("_kgourl_type", "internal")
                    }
                    val parent = it.queryParameters()["_kgourl_navigationparent"]?.joinToString()
                    if (parent == null || parent.isEmpty() || parent == "current") {
                        it.setQueryParameter("_kgourl_navigationparent", "internal")
                    }
                }
            }
        }

        // The "url" extra is used only when the deep-link path produced no KgoUrl, whether the
        // action or data was missing or create returned null.
        if (kgoUrl == null) {
            intent.extras?.getString("url")?.let {
                kgoUrl = KgoUrlCreator.create(it)
            }
        }

        kgoUrl?.let { url ->
            val stack = viewModel.contentStack
            val entry = UrlStackEntry(
                kgoUrl = url,
                contentRequest = WebRequest(url = url.absoluteUrl() ?: ""),
            )

            // The open task runs in the content stack's own scope rather than lifecycleScope.
            stack.scope.launch(block = OpenUrlTask(stack, url, entry))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults and requestCode are passed on to PermissionRequester.
        PermissionRequester.onResult(grantResults, requestCode)
    }

    override fun onResume() {
        super.onResume()
        val context = KurogoApplication.appContext
        // The manifest metadata is read again on every resume. A NameNotFoundException gives a
        // null bundle, which leaves the flag null and clearance off.
        val bundle = try {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).metaData
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        // The flag may be stored as a string or a boolean. A string is trimmed and parsed with
        // toBoolean, which is true only for "true" in any case, so "yes" gives false. A non-string
        // value makes getString return null and falls back to getBoolean. A missing key gives
        // null, so only an explicit true starts the service.
        val isAggressiveCookieClearanceEnabled =
            if (bundle != null && bundle.containsKey("IsEnabledAggressiveSessionCookieClearance"))
                bundle.getString("IsEnabledAggressiveSessionCookieClearance")?.trim()?.toBoolean()
                    ?: bundle.getBoolean("IsEnabledAggressiveSessionCookieClearance")
            else
                null

        if (isAggressiveCookieClearanceEnabled == true) {
            // Start the cookie clearance service if aggressive session cookie clearance is enabled and the app is in the foreground
            Logger.info("Starting AppExitCookieCleanupService")
            val activityManager = getSystemService(ActivityManager::class.java)
            val runningAppProcesses = activityManager?.runningAppProcesses
            // Only the first entry of runningAppProcesses is checked. Lower importance values rank
            // higher, so the test passes only at foreground importance or above, and only while
            // the service is not already running.
            if (runningAppProcesses != null) {
                runningAppProcesses.firstOrNull()?.let {
                    if (it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && !AppExitCookieCleanupService.isRunning) {
                        startService(Intent(this, AppExitCookieCleanupService::class.java))
                    }
                }
            }
        } else {
            Logger.info("Not starting AppExitCookieCleanupService")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // hide the navbar of a modal while the window has lost focus
        viewModel.contentViewModel.apply {
            // The navbar is hidden only for a modal that has lost focus. In every other case the
            // transition is reset to null.
            val shouldHide = !hasFocus && viewModel.isModal
            navbarTransition.value = if (shouldHide) NavbarTransitionRequest(NavbarTransition.Hide) else null
        }
    }
}
