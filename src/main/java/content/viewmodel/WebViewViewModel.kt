/*
 * Holds the state behind one web page view: the loaded content, theme, loading and error state,
 * and scroll position. Cached page updates are filtered against the current URL, mapped to their
 * text and merged with the page state into mergedContent. Content requests and scroll-to-top
 * events pass through shared flows that are collected in the given scope. openPage picks a target
 * URL, resolves it and hands a PageRequest to the injected launcher.
 */
package content.viewmodel

import android.webkit.WebChromeClient
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.dependencies.AppDependencies.PageSettings
import app.dependencies.NavigationHandler
import bridge.JavascriptBridge
import content.ContentStackManipulation
import content.navigation.PageRequest
import content.request.ContentRequest
import content.request.PageOptions
import content.request.PageUpdate
import content.state.LoadingState
import content.state.ThemeConfig
import content.url.UrlResolver
import content.web.RawContent
import content.web.WebContentData
import errors.ErrorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import resources.ResourceProvider
import settings.Preferences
import ui.message.Dialog
import ui.message.TransientMessageHelper
import util.flow.asEvents
import util.urlOrNull

class WebViewViewModel(
    private val scope: CoroutineScope,
    val webContentData: WebContentData,
    siteTheme: Flow<ThemeConfig?>,
    cachedPageUpdates: Flow<PageUpdate>,
    private val updatedContentMessageRequests: Flow<ContentRequest>,
    private val resourceProvider: ResourceProvider,
    private val transientMessageHelper: TransientMessageHelper,
    private val openPage: (PageRequest) -> Unit,
    private val preferences: PageSettings,
    private val themeProvider: (WebViewViewModel) -> ThemeConfig,
    private val storage: Preferences
) : ViewModel() {

    var scrollPosition: Int = 0
    var dialog: Dialog? = null

    val rawContent: MutableLiveData<RawContent?> = MutableLiveData()
    val chromeClient: MutableLiveData<WebChromeClient?> = MutableLiveData()
    val siteThemeLiveData = siteTheme.asLiveData()
    val errorEvents = MutableLiveData<ErrorEvent?>()
    val loadingState = MutableLiveData<LoadingState?>()
    /**
     * Follows the page-state LiveData of whichever RawContent is current; a null RawContent leaves
     * no source, so the state stops updating.
     */
    private val contentState = rawContent.switchMap { it?.pageState }
    val currentPageUrl = contentState.map { it.title }

    val refreshTrigger: MutableLiveData<Boolean?> = MutableLiveData()
    val refreshTriggerLive: LiveData<Boolean?> = refreshTrigger

    private val pageUpdateEvents: LiveData<*>

    val mergedContent: MediatorLiveData<Any?>

    init {
        // Page updates that belong to this page's content
        val filteredPageUpdates = object : Flow<PageUpdate> {
            override suspend fun collect(collector: FlowCollector<PageUpdate>) {
                // The current URL is read on each emit, so every update is checked against the
                // page loaded when it arrives, not when collection began.
                cachedPageUpdates.collect(FilteredFlowCollector(collector, this@WebViewViewModel))
            }
        }
        pageUpdateEvents = filteredPageUpdates.asEvents().asLiveData()

        val mappedPageUpdates = object : Flow<String> {
            override suspend fun collect(collector: FlowCollector<String>) {
                // This is built on the filtered flow, so only updates for the current page reach
                // the text mapping.
                filteredPageUpdates.collect(MappedFlowCollector<PageUpdate>(collector))
            }
        }
        val mappedPageUpdateEvents = mappedPageUpdates.asEvents().asLiveData()

        // Page state changes and mapped update texts share one value; whichever source changed
        // last wins, so observers must handle both types.
        val mediator = MediatorLiveData<Any?>()
        mediator.addSource(contentState) { mediator.value = it }
        mediator.addSource(mappedPageUpdateEvents) { mediator.value = it }
        mergedContent = mediator
    }

    private val scrollToTopEvents = MutableSharedFlow<Unit>()
    val scrollToTopLiveData = scrollToTopEvents.asEvents().asLiveData()
    private val isReady = MutableLiveData(true)

    val navigationHandler = NavigationHandler(this)

    val javascriptBridge = JavascriptBridge().apply {
        binding = this@WebViewViewModel
    }

    val contentUpdates = MutableSharedFlow<ContentRequest>()
    val contentUpdatesState = contentUpdates.asSharedFlow()

    init {
        scope.launch {
            // contentUpdates has no replay, so a request relayed while nothing collects
            // contentUpdatesState is lost.
            updatedContentMessageRequests.collect { contentUpdates.emit(it) }
        }
        scope.launch {
            // Each scroll-to-top event resets the stored scroll position to zero.
            scrollToTopEvents.collect { scrollPosition = 0 }
        }
    }

    /**
     * Resolves the given URL, or else the current page's URL, and hands the
     * resulting page request to the page launcher.
     */
    fun openPage(
        url: String? = null,
        contentStackManipulation: ContentStackManipulation = ContentStackManipulation.Default,
        addToStack: Boolean = false,
        reload: Boolean = true
    ) {
        val shouldResetStack = addToStack.not()
        // The refresh flag is set and any dialog is dismissed before resolution, so both happen
        // even when no request is produced below.
        refreshTrigger.value = true
        dialog?.dismiss()
        // Fallback order is the explicit url, then the page state's title if urlOrNull accepts it,
        // then the stored current URL; openPage() with no state title uses
        // webContentData.currentUrl and, with addToStack false, resetStack true.
        val targetUrl = url ?: urlOrNull(contentState.value?.title) ?: webContentData.currentUrl
        val resolvedUrl = UrlResolver.interpret(targetUrl)

        val pageOptions = if (resolvedUrl != null) {
            // The options keep the unresolved target string, while the request navigates to the
            // resolved value.
            PageOptions(
                storage = targetUrl,
                resetStack = shouldResetStack
            )
        } else null

        val pageRequest = pageOptions?.let {
            resolvedUrl?.let { url ->
                PageRequest(
                    navigation = url,
                    options = it,
                    stackAction = contentStackManipulation,
                    contentSettings = themeProvider(this),
                    reload = reload
                )
            }
        }

        // An unresolvable URL ends here without calling the launcher.
        if (pageRequest == null) return
        openPage.invoke(pageRequest)
    }

    fun scrollToTop() {
        scope.launch { scrollToTopEvents.emit(Unit) }
    }

    /**
     * Two view models are equal when their webContentData are equal; hashCode uses the same field,
     * so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            javaClass != other?.javaClass -> return false
            else -> {
                other as WebViewViewModel
                val sameContext = webContentData == other.webContentData
                if (!sameContext) return false
            }
        }
        return true
    }

    override fun hashCode(): Int = webContentData.hashCode()
}
