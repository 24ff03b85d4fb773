/*
 * Merges theme color, account, chrome, loading state and chrome visibility into one Presentation
 * that the activity renders, and forwards viewed pages to the tracker. start launches one
 * collector per input, each updating only its own fields. It then mirrors the merged state into
 * the target until its scope is cancelled.
 */
package presentation

import content.Chrome
import content.Tracker
import content.state.LoadingState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class Presentation(
    val title: String = "",
    val account: String? = null,
    val color: Int = 0,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val online: Boolean = true,
    val chromeVisible: Boolean = true,
)

/**
 * True only for FAILED; null and the other states map to false.
 */
class ContentStateFlow(up: Flow<LoadingState?>, capacity: Int) : Flow<Boolean> by up.map({ it == LoadingState.FAILED }).buffer(capacity)

class PresentationController(
    private val theme: Flow<Int>,
    private val account: Flow<String?>,
    private val chrome: Flow<Chrome>,
    private val content: Flow<LoadingState>,
    private val tracker: Tracker,
) {
    private val state = MutableStateFlow(Presentation())
    // Last page passed to viewed, so repeats are not tracked twice.
    private var viewed: Any? = null

    suspend fun start(target: MutableStateFlow<Presentation>) = coroutineScope {
        launch { theme.collect { color -> state.update { it.copy(color = color) } } }
        launch { account.collect { name -> state.update { it.copy(account = name) } } }
        launch { chrome.collect { c -> state.update { it.copy(title = c.title, failed = c.failed, online = c.online) } } }
        launch { content.collect { s -> state.update { it.copy(loading = s == LoadingState.LOADING) } } }
        // emitAll on a StateFlow never completes, so start suspends until cancelled.
        target.emitAll(state)
    }

    fun showChrome(shown: Boolean) = state.update { it.copy(chromeVisible = shown) }

    fun viewed(page: Any) {
        if (page != viewed) tracker.track(page)
        viewed = page
    }
}
