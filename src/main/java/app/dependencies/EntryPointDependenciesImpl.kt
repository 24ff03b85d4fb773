/*
 * Builds the app-wide shared objects that Pipeline and each WebViewViewModel draw from:
 * preferences, theme state, page-update and request streams, resources and a toast helper. It also
 * supplies a WebViewClient that sends link taps back into a view model. A collector started in the
 * constructor listens on clearSignal and wipes preferences, the replayed page updates and cookies.
 */
package app.dependencies

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.MutableLiveData
import content.request.ContentRequest
import content.request.PageUpdate
import content.state.ThemeConfig
import content.viewmodel.WebViewViewModel
import content.web.RawContent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import resources.ResourceProvider
import settings.Preferences
import ui.message.TransientMessageHelper
import welbemex.kurogo.R

class EntryPointDependenciesImpl(context: Context) : AppDependencies {
    val clearSignal = MutableSharedFlow<Unit>()
    val preferences = Preferences(context)
    val pageSettings = AppDependencies.PageSettings()
    val siteTheme = MutableStateFlow(ThemeConfig(context.getColor(R.color.site_theme)))
    /**
     * Replays the last 16 updates to late subscribers, so a view model created after a load still
     * gets its content; the clear path empties this cache.
     */
    val pageUpdates = MutableSharedFlow<PageUpdate>(replay = 16)
    val contentRequests = MutableSharedFlow<ContentRequest>(extraBufferCapacity = 16)
    val resourceProvider = ResourceProvider(context.resources)
    val transientMessageHelper = TransientMessageHelper(context)

    init {
        // UNDISPATCHED subscribes before init returns; clearSignal has no replay, so a signal
        // emitted with no subscriber would be dropped.
        MainScope().launch(start = CoroutineStart.UNDISPATCHED) {
            clearSignal.collect {
                preferences.clear()
                pageUpdates.resetReplayCache()
                CookieManager.getInstance().removeAllCookies(null)
            }
        }
    }

    suspend fun clearApplicationData() = ClearApplicationDataContinuation(this)()
}

interface AppDependencies {
    class PageSettings
}

class NavigationHandler(private val viewModel: WebViewViewModel) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        viewModel.openPage(url, addToStack = true)
        // Returning true stops the WebView loading the URL itself; the view model decides what is
        // shown.
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        // The title falls back to the URL when the page has none.
        viewModel.rawContent.value = RawContent(MutableLiveData(RawContent.PageState(view.title ?: url)))
    }
}
