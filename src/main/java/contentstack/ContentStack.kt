/*
 * Keeps navigation history as a list of entries, announces each change as an event, and caches one
 * view model per URL until its entry leaves the stack. push can reset the stack and report the
 * removed entries; pop never removes the last entry. Each lookup removes released view models on
 * its own collector.
 */
package contentstack

import content.ContentRequestViewModel
import content.UrlStackEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

data class ContentRequestKey(val url: String) {
    /**
     * Only the URL forms the key, so entries for the same URL share a view model.
     */
    constructor(entry: UrlStackEntry) : this(entry.contentRequest.url)
}

class ContentStackEvent(val type: Type, val top: Any?, val items: List<Any?>) {
    enum class Type { PUSH, POP }
}

interface LookupEvent {
    class Release(val items: List<Any?>) : LookupEvent
}

class ContentRequestViewModelLookup(scope: CoroutineScope) {
    private val viewModels = mutableMapOf<ContentRequestKey, ContentRequestViewModel>()
    val events = MutableSharedFlow<LookupEvent>()

    init {
        // UNDISPATCHED subscribes before init returns; events has no buffer, so emit suspends
        // until this collector takes the event.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            events.collect { event ->
                if (event is LookupEvent.Release) {
                    event.items.filterIsInstance<UrlStackEntry>().forEach { viewModels.remove(ContentRequestKey(it)) }
                }
            }
        }
    }

    fun getOrCreate(key: ContentRequestKey, factory: (ContentRequestKey) -> ContentRequestViewModel) =
        viewModels.getOrPut(key) { factory(key) }
}

class ContentStack(val scope: CoroutineScope) {
    val entries = mutableListOf<Any?>()
    val events = MutableSharedFlow<ContentStackEvent>(replay = 1, extraBufferCapacity = 64)

    fun push(entry: Any?, reset: Boolean = false) {
        // The snapshot is taken before clearing, since clear would empty the list the event
        // reports.
        val gone = if (reset) entries.toList() else emptyList()
        if (reset) entries.clear()
        entries.add(entry)
        events.tryEmit(ContentStackEvent(ContentStackEvent.Type.PUSH, entry, gone))
    }

    fun pop(): Boolean {
        // Returns false with one or zero entries, which BackPressedHandler uses to finish the
        // activity.
        if (entries.size < 2) return false
        val gone = entries.removeAt(entries.lastIndex)
        // top is the new last entry and items holds only the removed one.
        events.tryEmit(ContentStackEvent(ContentStackEvent.Type.POP, entries.last(), listOf(gone)))
        return true
    }
}
