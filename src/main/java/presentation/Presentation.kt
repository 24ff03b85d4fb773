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
import kotlinx.coroutines.flow.merge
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

class ContentStateFlow(up: Flow<LoadingState?>, capacity: Int) : Flow<Boolean> by up.map({ it == LoadingState.FAILED }).buffer(capacity)

class PresentationController(
    theme: Flow<Int>,
    account: Flow<String?>,
    chrome: Flow<Chrome>,
    content: Flow<LoadingState>,
    private val tracker: Tracker,
) {
    private val state = MutableStateFlow(Presentation())
    private var viewed: Any? = null
    private val changes = merge(
        theme.map { color -> { p: Presentation -> p.copy(color = color) } },
        account.map { name -> { p: Presentation -> p.copy(account = name) } },
        chrome.map { c -> { p: Presentation -> p.copy(title = c.title, failed = c.failed, online = c.online) } },
        content.map { s -> { p: Presentation -> p.copy(loading = s == LoadingState.LOADING) } },
    )

    suspend fun start(target: MutableStateFlow<Presentation>) = coroutineScope {
        launch { changes.collect { state.update(it) } }
        target.emitAll(state)
    }

    fun showChrome(shown: Boolean) = state.update { it.copy(chromeVisible = shown) }

    fun viewed(page: Any) {
        if (page != viewed) tracker.track(page)
        viewed = page
    }
}
