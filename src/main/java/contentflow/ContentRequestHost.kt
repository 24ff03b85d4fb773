/*
 * Turns content URLs into stack-routing requests and replays content-stack pop events as routing
 * requests. createRequest wraps a KgoUrl in a UrlStackEntry and puts it in a StackActionRequest
 * that holds the host and the shared eventHandler. loadRequest takes a pop event, releases the
 * view models of the entries that left the stack through the given lookup, and sends the new top
 * entry through that same request. Each dispatch ends as one StackRouting.Request handed to
 * eventHandler.
 */
package contentflow

import content.ContentRequestViewModel
import content.ContentStackManipulation
import content.UrlStackEntry
import contentstack.ContentRequestKey
import contentstack.ContentRequestViewModelLookup
import contentstack.ContentStackEvent
import contentstack.LookupEvent
import host.ContentHost
import kgourl.KgoUrl
import kotlinx.coroutines.CoroutineScope
import web.WebRequest

class ContentRequestHost(
    coroutineScope: CoroutineScope,
    pageStack: (Any?, Any?) -> Any?,
    val tabRequestFactory: (ContentRequestKey) -> ContentRequestViewModel,
    val modalRequestFactory: (ContentRequestKey) -> ContentRequestViewModel,
    val tabContentRequestViewModelLookup: ContentRequestViewModelLookup,
    val modalContentRequestViewModelLookup: ContentRequestViewModelLookup,
    val eventHandler: (StackRouting.Request) -> Unit,
) {

    /**
     * The release emit is awaited before dispatch, so the lookup is told about the removed items
     * before eventHandler sees the entry that is now on top.
     */
    suspend fun loadRequest(
        request: StackActionRequest,
        event: ContentStackEvent,
        viewModelLookup: ContentRequestViewModelLookup,
    ) {
        // release the view models of the entries that left the stack
        viewModelLookup.events.emit(LookupEvent.Release(event.items))

        val entry = event.top
        // A UrlStackEntry is re-marked with Pop history and keeps the original entry in previous.
        // Any other entry kind, including null, is dispatched unchanged.
        val config = if (entry is UrlStackEntry) {
            entry.copy(
                history = ContentStackManipulation.Pop,
                previous = entry,
            )
        } else {
            entry
        }

        request.dispatch(config)
    }

    fun createRequest(host: ContentHost, kgoUrl: KgoUrl?): StackActionRequest {

        // The entry is null when no URL is given or when contentUrl() returns null. The request is
        // still built in that case and carries a null entry.
        val entry =
            when (kgoUrl) {
                null -> null
                else -> {
                    val item = kgoUrl.contentUrl()
                    if (item == null) null else {
                        val content = WebRequest(url = item)

                        // Only the exact string "none" gives NoHistory; any other value gives
                        // Push.
                        val history = if (kgoUrl.historyMode() == "none") {
                            ContentStackManipulation.NoHistory
                        } else ContentStackManipulation.Push

                        UrlStackEntry(
                            kgoUrl = kgoUrl,
                            contentRequest = content,
                            history = history,
                        )
                    }
                }
            }

        return StackActionRequest(host, entry, eventHandler)
    }

    val coroutineScope: CoroutineScope = coroutineScope
    val pageStack = pageStack
}

object StackRouting {
    data class Request(val host: ContentHost, val entry: Any?)
}

class StackActionRequest(
    private val host: ContentHost,
    val entry: Any?,
    private val eventHandler: (StackRouting.Request) -> Unit,
) {
    /**
     * Called with no argument, it sends the entry chosen when the request was created. loadRequest
     * passes its own config instead.
     */
    fun dispatch(config: Any? = entry) = eventHandler(StackRouting.Request(host, config))
}
