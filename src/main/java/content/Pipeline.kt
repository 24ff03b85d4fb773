/*
 * Wires the content screen together. A stack of URL entries decides which WebViewViewModel is
 * shown, a Loader fetches page text over HTTP, and results come back as page updates, loading
 * state and messages. Pipeline owns the shared state, and the small suspend-function classes are
 * handlers, combiners and tasks plugged into flows. Control runs from a PageRequest through
 * NavigationHandler into the ContentRequestHost and onto the ContentStack. From there, route picks
 * the view model, sets chromeState and emits a LoadRequest, which the load handlers turn into
 * screen state. Session tasks track whether a session is active and refresh or clear data to
 * match.
 */
package content

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import app.dependencies.EntryPointDependenciesImpl
import content.navigation.PageRequest
import content.request.ContentRequest
import content.request.PageUpdate
import content.state.LoadingState
import content.state.ThemeConfig
import content.viewmodel.WebViewViewModel
import content.web.WebContentData
import contentflow.ContentFilterCollector
import contentflow.ContentRequestHost
import contentflow.StackActionRequest
import contentflow.StackRouting
import contentstack.ContentRequestKey
import contentstack.ContentRequestViewModelLookup
import contentstack.ContentStack
import contentstack.ContentStackEvent
import contentstack.LookupEvent
import handlers.NavigationViewModel
import host.ContentHost
import kgourl.KgoUrl
import kgourl.KgoUrlCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import presentation.Presentation
import presentation.PresentationController
import screen.NavbarTransitionRequest
import web.WebRequest
import welbemex.kurogo.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

class Pipeline(
    val scope: CoroutineScope,
    val contentStack: ContentStack,
    val navigation: NavigationViewModel,
    val contentHost: ContentHost,
    val dependencies: EntryPointDependenciesImpl,
    context: Context,
) {
    val started = AtomicBoolean(false)
    val account = Account()
    val session = Session(scope, dependencies, account)
    val loader = Loader()
    val navigator = Navigator()
    val screenState = ScreenState()
    val connectivity = Connectivity(context)
    val themes = dependencies.siteTheme
    val tracker = Tracker()
    /**
     * Only route writes page, always with a non-null model, so after the first route this stays
     * true.
     */
    val chromeReadiness = screenState.page.map { it != null }
    /**
     * Separate caches let the same URL hold one view model in a tab host and another in a modal
     * host.
     */
    private val tabLookup = ContentRequestViewModelLookup(scope)
    private val modalLookup = ContentRequestViewModelLookup(scope)
    /**
     * The same createPage factory fills both factory parameters, so tab and modal requests build
     * identical view models.
     */
    val requestHost = ContentRequestHost(scope, ::place, ::createPage, ::createPage, tabLookup, modalLookup, ::route)
    /**
     * Chosen once from contentHost; this pipeline's own stack handling goes through this lookup.
     */
    val lookup = lookupFor(contentHost)

    private fun lookupFor(host: ContentHost) = if (host == ContentHost.MODAL) modalLookup else tabLookup

    /**
     * Every view model shares the dependencies' theme, page-update and request streams and
     * preferences; only WebContentData differs, carrying the key's URL. Navigator.request is
     * passed in so a page's navigation asks land on navigator.requests.
     */
    private fun createPage(key: ContentRequestKey) = with(dependencies) {
        WebViewViewModel(
            scope, WebContentData(key.url), siteTheme, pageUpdates, contentRequests, resourceProvider,
            transientMessageHelper, navigator::request, pageSettings, { siteTheme.value }, preferences
        )
    }

    /**
     * reset is compared with true, so anything but Boolean true, null included, pushes without
     * clearing the stack.
     */
    private fun place(entry: Any?, reset: Any?): Any? = contentStack.push(entry, reset == true)

    /**
     * Entries that are not UrlStackEntry are ignored. Otherwise the view model for the entry's URL
     * is reused or created in the request's host lookup, then it and the entry's absolute URL are
     * published.
     */
    private fun route(request: StackRouting.Request) {
        val entry = request.entry as? UrlStackEntry ?: return
        screenState.page.value = lookupFor(request.host).getOrCreate(ContentRequestKey(entry), ::createPage)
        screenState.chromeState.value = entry.kgoUrl.absoluteUrl()
        // A popped-to entry is not refetched, so going back reuses the cached view model; tryEmit
        // never suspends and fails only with 64 requests already pending.
        if (entry.history != ContentStackManipulation.Pop) loader.requests.tryEmit(LoadRequest(entry.contentRequest.url))
    }
}

class LoadRequest(val url: String)

/**
 * address is the connection's final URL on success and the requested URL on failure; text is null
 * only on failure.
 */
class LoadResult(val url: String, val state: LoadingState, val address: String, val text: String?)

class Loader {
    val requests = MutableSharedFlow<LoadRequest>(extraBufferCapacity = 64)
    val results = MutableSharedFlow<LoadResult>(extraBufferCapacity = 64)
    /**
     * Written by LoadResultFlow; PipelineRefreshTask refetches its url on each session refresh.
     */
    var last: LoadResult? = null

    /**
     * Runs the blocking read on the IO dispatcher and emits exactly one result per request; any
     * exception, such as a malformed URL or an error status, becomes a FAILED result instead of
     * propagating.
     */
    suspend fun load(request: LoadRequest) = results.emit(withContext(Dispatchers.IO) {
        try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            // Reading the stream performs the request and follows redirects, so connection.url
            // afterwards is the final address.
            val text = connection.inputStream.use { it.reader().readText() }
            LoadResult(request.url, LoadingState.LOADED, connection.url.toString(), text)
        } catch (e: Exception) {
            LoadResult(request.url, LoadingState.FAILED, request.url, null)
        }
    })
}

class Navigator {
    /**
     * The extra buffer lets request use tryEmit from non-suspending callers such as view models;
     * the element type matches NavigationHandler's input.
     */
    val requests = MutableSharedFlow<PageRequest>(extraBufferCapacity = 64)

    fun request(pageRequest: PageRequest) {
        requests.tryEmit(pageRequest)
    }
}

/**
 * route writes page and chromeState, LoadResultHandler writes contentState and messages, and the
 * activity collectors render presentation and messages.
 */
class ScreenState {
    val page = MutableStateFlow<WebViewViewModel?>(null)
    val contentState = MutableStateFlow<LoadingState?>(null)
    val chromeState = MutableStateFlow<String?>(null)
    val keyboardVisible = MutableStateFlow(false)
    /**
     * Chrome counts as visible only while the keyboard is hidden.
     */
    val chromeVisible = keyboardVisible.map { !it }
    val navbarTransition = MutableLiveData<NavbarTransitionRequest?>(null)
    /**
     * asFlow bridges the LiveData so it can be combined with the other flows.
     */
    val chromeEvents = navbarTransition.asFlow()
    val presentation = MutableStateFlow(Presentation())
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
}

/**
 * Starts from whether a default network exists, then follows the default-network callbacks;
 * postValue is used because those callbacks arrive off the main thread.
 */
class Connectivity(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val state = MutableLiveData(manager.activeNetwork != null)

    init {
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = state.postValue(true)
            override fun onLost(network: Network) = state.postValue(false)
        })
    }
}

/**
 * Pop makes route skip loading; NoHistory makes NavigationHandler dispatch directly instead of
 * pushing onto the page stack.
 */
enum class ContentStackManipulation { Default, Push, Pop, NoHistory }

/**
 * ContentRequestKey uses only contentRequest.url, so entries that differ in history or previous
 * still share one view model.
 */
data class UrlStackEntry(
    val kgoUrl: KgoUrl,
    val contentRequest: ContentRequest,
    val history: ContentStackManipulation = ContentStackManipulation.Default,
    val previous: UrlStackEntry? = null,
)

typealias ContentRequestViewModel = WebViewViewModel

class Account {
    /**
     * Set by SessionPreferencesHandler; null when the account key is missing or not a String.
     */
    val state = MutableLiveData<String?>()
}

/**
 * Status moves from NEW to ACTIVE through SessionStartTask and to ENDED on a SIGNED_OUT event.
 */
class Session(val scope: CoroutineScope, private val dependencies: EntryPointDependenciesImpl, val account: Account) {
    enum class Status { NEW, ACTIVE, ENDED }

    enum class Event { SIGNED_OUT }

    val status = MutableStateFlow(Status.NEW)
    val refreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val preferences = dependencies.preferences
    val events = MutableSharedFlow<Event>(extraBufferCapacity = 16)

    /**
     * Clearing goes through the shared dependencies, so preferences, cookies and replayed page
     * updates are wiped for every pipeline.
     */
    suspend fun clearData() = dependencies.clearApplicationData()
}

class SessionStartTask(private val session: Session) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.status.value = Session.Status.ACTIVE
    }
}

class SessionStatusHandler(private val session: Session) : suspend (Boolean) -> Unit {
    /**
     * true emits a refresh, which SessionRefreshHandler and PipelineRefreshTask react to; false
     * clears application data.
     */
    override suspend fun invoke(active: Boolean) = if (active) session.refreshes.emit(Unit) else session.clearData()
}

class SessionRefreshHandler(private val session: Session) : suspend (Unit) -> Unit {
    /**
     * Rereading publishes a fresh map on preferences.values, whose type matches
     * SessionPreferencesHandler's input.
     */
    override suspend fun invoke(refresh: Unit) = session.preferences.reload()
}

class SessionPreferencesHandler(private val session: Session) : suspend (Map<String, *>) -> Unit {
    override suspend fun invoke(values: Map<String, *>) {
        // as? yields null when the key is missing or not a String, which clears the account.
        session.account.state.value = values["account"] as? String
    }
}

class SessionEventHandler(private val session: Session) : suspend (Session.Event) -> Unit {
    override suspend fun invoke(event: Session.Event) {
        // Other events are ignored; StatusMappingFlow turns ENDED into false, the input that makes
        // SessionStatusHandler clear data.
        if (event == Session.Event.SIGNED_OUT) session.status.value = Session.Status.ENDED
    }
}

class OpenUrlTask(private val stack: ContentStack, url: KgoUrl, private val entry: UrlStackEntry) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Pushes without reset, so earlier entries stay on the stack for back navigation.
     */
    override suspend fun invoke(scope: CoroutineScope) = stack.push(entry)
}

class PipelineStartTask(private val pipeline: Pipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing until KgoUrlCreator.init has set baseUrl, or when the base does not resolve
        // to an http or https URL.
        val home = KgoUrlCreator.create(KgoUrlCreator.baseUrl ?: return) ?: return
        val stack = pipeline.contentStack
        // The home page is seeded only on an empty stack, so rerunning the task keeps the existing
        // history.
        if (stack.entries.isEmpty()) stack.push(UrlStackEntry(home, WebRequest(home.absoluteUrl() ?: "")))
    }
}

class PipelineObserverTask(private val pipeline: Pipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val host = pipeline.requestHost
        // Events that ContentFilterCollector forwards reach loadRequest together with a request
        // built from no URL and this pipeline's lookup.
        val pops = FlowCollector<ContentStackEvent> {
            host.loadRequest(host.createRequest(pipeline.contentHost, null), it, pipeline.lookup)
        }
        // On a push, entries dropped by a reset are released from the lookup before the new top is
        // dispatched. events replays one value, so a push made before this task starts is still
        // seen.
        pipeline.contentStack.events.onEach {
            if (it.type == ContentStackEvent.Type.PUSH) {
                pipeline.lookup.events.emit(LookupEvent.Release(it.items))
                StackActionRequest(pipeline.contentHost, it.top, host.eventHandler).dispatch()
            }
        }.collect(ContentFilterCollector(pops))
    }
}

class PipelineRefreshTask(private val pipeline: Pipeline) : suspend (CoroutineScope) -> Unit {
    /**
     * Each refresh refetches the last loaded URL; before any result exists nothing is reloaded.
     */
    override suspend fun invoke(scope: CoroutineScope) = pipeline.session.refreshes.collect {
        pipeline.loader.last?.let { pipeline.loader.requests.emit(LoadRequest(it.url)) }
    }
}

class PresentationStartTask(private val pipeline: Pipeline, private val presentation: PresentationController) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Suspends for as long as the controller runs, mirroring its merged state into
     * screenState.presentation.
     */
    override suspend fun invoke(scope: CoroutineScope) = presentation.start(pipeline.screenState.presentation)
}

/**
 * online defaults to true until ConnectivityCombiner overwrites it.
 */
data class Chrome(val title: String, val failed: Boolean, val online: Boolean = true)

class LoadRequestHandler(private val loader: Loader) : suspend (LoadRequest) -> Unit {
    override suspend fun invoke(request: LoadRequest) = loader.load(request)
}

/**
 * Takes either a LoadResult or a bare LoadingState; a bare state only updates contentState.
 */
class LoadResultHandler(private val pipeline: Pipeline) : suspend (Any) -> Unit {
    override suspend fun invoke(value: Any) {
        val screen = pipeline.screenState
        if (value !is LoadResult) {
            screen.contentState.value = value as LoadingState
            return
        }
        screen.contentState.value = value.state
        val dependencies = pipeline.dependencies
        // Text exists only on success; the update pairs the final address as currentPageAddress
        // with the requested URL as fromMainPageInfo.
        value.text?.let {
            dependencies.pageUpdates.emit(PageUpdate(PageUpdate.PageContext(value.address, value.url), PageUpdate.Payload(it)))
        }
        if (value.state == LoadingState.FAILED) {
            // The failure message is formatted with the requested URL, not the final address.
            screen.messages.emit(dependencies.resourceProvider.resources.getString(R.string.load_failed, value.url))
        }
    }
}

class NavigationHandler(private val pipeline: Pipeline) : suspend (PageRequest) -> Unit {
    override suspend fun invoke(request: PageRequest) {
        val url = request.navigation
        // External URLs leave the app through navigation.events, which NavigationObserver opens
        // with an ACTION_VIEW intent.
        if (url.isExternal()) {
            pipeline.navigation.events.value = url.absoluteUrl()
            return
        }
        val action = pipeline.requestHost.createRequest(pipeline.contentHost, url)
        val entry = action.entry as? UrlStackEntry ?: return
        val showing = pipeline.screenState.page.value?.webContentData?.currentUrl
        // Asking for the page already shown does nothing unless reload is set; for example, a link
        // to the current URL with reload false is skipped.
        if (!request.reload && entry.contentRequest.url == showing) return
        // NoHistory on either the request or the entry bypasses the page stack. Otherwise the
        // entry is pushed, and the stack is cleared first when the options ask for a reset.
        if (request.stackAction == ContentStackManipulation.NoHistory || entry.history == ContentStackManipulation.NoHistory) {
            action.dispatch()
        } else {
            pipeline.requestHost.pageStack(entry, request.options.resetStack)
        }
    }
}

/**
 * Reduces each theme config to its color int, the shape PresentationController takes for theme.
 */
class ThemeFlow(up: Flow<ThemeConfig>, capacity: Int) : Flow<Int> by up.map({ it.color }).buffer(capacity)

class ChromeStateCombiner : suspend (String, Boolean) -> Chrome {
    override suspend fun invoke(title: String, failed: Boolean) = Chrome(title, failed)
}

class ConnectivityCombiner : suspend (Boolean, Chrome) -> Chrome {
    override suspend fun invoke(online: Boolean, chrome: Chrome) = chrome.copy(online = online)
}

/**
 * Chrome is shown only when the keyboard is hidden, no navbar transition is pending, a page is
 * ready and route has set a chrome URL; any one failing hides it.
 */
class ChromeCombiner(private val pipeline: Pipeline) : suspend (Boolean, NavbarTransitionRequest?, Boolean) -> Boolean {
    override suspend fun invoke(noKeyboard: Boolean, transition: NavbarTransitionRequest?, ready: Boolean) =
        noKeyboard && transition == null && ready && pipeline.screenState.chromeState.value != null
}

class ChromeUpdateHandler(private val presentation: PresentationController) : suspend (Boolean) -> Unit {
    override suspend fun invoke(shown: Boolean) = presentation.showChrome(shown)
}

class PresentationFlowProducer(private val pipeline: Pipeline) : suspend (FlowCollector<String?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String?>) = collector.emitAll(pipeline.screenState.chromeState)
}

class PresentationCombiner : suspend (Boolean, String?, String?) -> String? {
    /**
     * Returns the requested URL only when the page has loaded and it equals the shown URL; with
     * loaded true and asked equal to shown, the result is asked, while a mismatch or loaded false
     * gives null.
     */
    override suspend fun invoke(loaded: Boolean, asked: String?, shown: String?) = asked.takeIf { loaded && it == shown }
}

class PresentationUpdateHandler(private val presentation: PresentationController) : suspend (String?) -> Unit {
    override suspend fun invoke(page: String?) {
        // null is skipped, so only confirmed views reach the tracker.
        page?.let(presentation::viewed)
    }
}
