package content

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import app.dependencies.EntryPointDependenciesImpl
import content.navigation.PageRequest
import content.state.LoadingState
import content.viewmodel.WebViewViewModel
import content.web.WebContentData
import contentflow.ContentRequestHost
import contentflow.StackRouting
import contentstack.ContentRequestKey
import contentstack.ContentRequestViewModelLookup
import contentstack.ContentStack
import handlers.NavigationViewModel
import host.ContentHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import presentation.Presentation
import screen.NavbarTransitionRequest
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
    val chromeReadiness = screenState.page.map { it != null }
    private val tabLookup = ContentRequestViewModelLookup(scope)
    private val modalLookup = ContentRequestViewModelLookup(scope)
    val requestHost = ContentRequestHost(scope, ::place, ::createPage, ::createPage, tabLookup, modalLookup, ::route)
    val lookup = if (contentHost == ContentHost.MODAL) modalLookup else tabLookup

    private fun createPage(key: ContentRequestKey) = with(dependencies) {
        WebViewViewModel(
            scope, WebContentData(key.url), siteTheme, pageUpdates, contentRequests, resourceProvider,
            transientMessageHelper, navigator::request, pageSettings, { siteTheme.value }, preferences
        )
    }

    private fun place(entry: Any?, reset: Any?): Any? = contentStack.push(entry, reset == true)

    private fun route(request: StackRouting.Request) {
        val entry = request.entry as? UrlStackEntry ?: return
        val pages = if (request.host == ContentHost.MODAL) modalLookup else tabLookup
        screenState.page.value = pages.getOrCreate(ContentRequestKey(entry), ::createPage)
        screenState.chromeState.value = entry.kgoUrl.absoluteUrl()
        if (entry.history != ContentStackManipulation.Pop) loader.requests.tryEmit(LoadRequest(entry.contentRequest.url))
    }
}

class LoadRequest(val url: String)

class LoadResult(val url: String, val state: LoadingState, val address: String, val text: String?)

class Loader {
    val requests = MutableSharedFlow<LoadRequest>(extraBufferCapacity = 64)
    val results = MutableSharedFlow<LoadResult>(extraBufferCapacity = 64)
    var last: LoadResult? = null

    suspend fun load(request: LoadRequest) = results.emit(withContext(Dispatchers.IO) {
        try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            val text = connection.inputStream.use { it.reader().readText() }
            LoadResult(request.url, LoadingState.LOADED, connection.url.toString(), text)
        } catch (e: Exception) {
            LoadResult(request.url, LoadingState.FAILED, request.url, null)
        }
    })
}

class Navigator {
    val requests = MutableSharedFlow<PageRequest>(extraBufferCapacity = 64)

    fun request(pageRequest: PageRequest) {
        requests.tryEmit(pageRequest)
    }
}

class ScreenState {
    val page = MutableStateFlow<WebViewViewModel?>(null)
    val contentState = MutableStateFlow<LoadingState?>(null)
    val chromeState = MutableStateFlow<String?>(null)
    val keyboardVisible = MutableStateFlow(false)
    val chromeVisible = keyboardVisible.map { !it }
    val navbarTransition = MutableLiveData<NavbarTransitionRequest?>(null)
    val chromeEvents = navbarTransition.asFlow()
    val presentation = MutableStateFlow(Presentation())
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
}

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
