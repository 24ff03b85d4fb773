package content

import content.navigation.PageRequest
import content.request.PageUpdate
import content.state.LoadingState
import content.state.ThemeConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import presentation.PresentationController
import screen.NavbarTransitionRequest
import welbemex.kurogo.R

data class Chrome(val title: String, val failed: Boolean, val online: Boolean = true)

class LoadRequestHandler(private val loader: Loader) : suspend (LoadRequest) -> Unit {
    override suspend fun invoke(request: LoadRequest) = loader.load(request)
}

class LoadResultHandler(private val pipeline: Pipeline) : suspend (Any) -> Unit {
    override suspend fun invoke(value: Any) {
        val screen = pipeline.screenState
        if (value !is LoadResult) {
            screen.contentState.value = value as LoadingState
            return
        }
        screen.contentState.value = value.state
        val dependencies = pipeline.dependencies
        value.text?.let {
            dependencies.pageUpdates.emit(PageUpdate(PageUpdate.PageContext(value.address, value.url), PageUpdate.Payload(it)))
        }
        if (value.state == LoadingState.FAILED) {
            screen.messages.emit(dependencies.resourceProvider.resources.getString(R.string.load_failed, value.url))
        }
    }
}

class NavigationHandler(private val pipeline: Pipeline) : suspend (PageRequest) -> Unit {
    override suspend fun invoke(request: PageRequest) {
        val url = request.navigation
        if (url.isExternal()) {
            pipeline.navigation.events.value = url.absoluteUrl()
            return
        }
        val action = pipeline.requestHost.createRequest(pipeline.contentHost, url)
        val entry = action.entry as? UrlStackEntry ?: return
        val showing = pipeline.screenState.page.value?.webContentData?.currentUrl
        if (!request.reload && entry.contentRequest.url == showing) return
        if (request.stackAction == ContentStackManipulation.NoHistory || entry.history == ContentStackManipulation.NoHistory) {
            action.dispatch()
        } else {
            pipeline.requestHost.pageStack(entry, request.options.resetStack)
        }
    }
}

class ThemeFlow(up: Flow<ThemeConfig>, capacity: Int) : Flow<Int> by up.map({ it.color }).buffer(capacity)

class ChromeStateCombiner : suspend (String, Boolean) -> Chrome {
    override suspend fun invoke(title: String, failed: Boolean) = Chrome(title, failed)
}

class ConnectivityCombiner : suspend (Boolean, Chrome) -> Chrome {
    override suspend fun invoke(online: Boolean, chrome: Chrome) = chrome.copy(online = online)
}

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
    override suspend fun invoke(loaded: Boolean, asked: String?, shown: String?) = asked.takeIf { loaded && it == shown }
}

class PresentationUpdateHandler(private val presentation: PresentationController) : suspend (String?) -> Unit {
    override suspend fun invoke(page: String?) {
        page?.let(presentation::viewed)
    }
}
