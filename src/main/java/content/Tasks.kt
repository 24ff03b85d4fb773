package content

import contentflow.ContentFilterCollector
import contentflow.StackActionRequest
import contentstack.ContentStack
import contentstack.ContentStackEvent
import contentstack.LookupEvent
import kgourl.KgoUrl
import kgourl.KgoUrlCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onEach
import presentation.PresentationController
import web.WebRequest

class OpenUrlTask(private val stack: ContentStack, url: KgoUrl, private val entry: UrlStackEntry) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = stack.push(entry)
}

class PipelineStartTask(private val pipeline: Pipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val home = KgoUrlCreator.create(KgoUrlCreator.baseUrl ?: return) ?: return
        val stack = pipeline.contentStack
        if (stack.entries.isEmpty()) stack.push(UrlStackEntry(home, WebRequest(home.absoluteUrl() ?: "")))
    }
}

class PipelineObserverTask(private val pipeline: Pipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val host = pipeline.requestHost
        val pops = FlowCollector<ContentStackEvent> {
            host.loadRequest(host.createRequest(pipeline.contentHost, null), it, pipeline.lookup)
        }
        pipeline.contentStack.events.onEach {
            if (it.type == ContentStackEvent.Type.PUSH) {
                pipeline.lookup.events.emit(LookupEvent.Release(it.items))
                StackActionRequest(pipeline.contentHost, it.top, host.eventHandler).dispatch()
            }
        }.collect(ContentFilterCollector(pops))
    }
}

class PipelineRefreshTask(private val pipeline: Pipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = pipeline.session.refreshes.collect {
        pipeline.loader.last?.let { pipeline.loader.requests.emit(LoadRequest(it.url)) }
    }
}

class PresentationStartTask(private val pipeline: Pipeline, private val presentation: PresentationController) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = presentation.start(pipeline.screenState.presentation)
}
