/*
 * Binds a ScreenState to the module's web view. For each page view model it attaches the client
 * and JavaScript bridge, shows progress on refresh, scrolls to top on request and loads HTML
 * content. collectLatest cancels the previous page's collectors when a new page arrives, so only
 * the current model drives the view.
 */
package viewbinding

import android.view.View
import androidx.lifecycle.asFlow
import content.ContentStackManipulation
import content.ScreenState
import content.viewmodel.BindingFilterCollector
import databinding.ModuleBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

interface ContentBinder {
    fun bind(scope: CoroutineScope, root: ModuleBinding, viewModel: Any)
}

class BinderFactory {
    /**
     * Maps ScreenState to a factory for WebContentBinder.
     */
    val binders: Map<Class<*>, () -> Any> = mapOf(ScreenState::class.java to { WebContentBinder() })
}

class WebContentBinder : ContentBinder {
    override fun bind(scope: CoroutineScope, root: ModuleBinding, viewModel: Any) {
        val web = root.webView
        scope.launch {
            (viewModel as ScreenState).page.filterNotNull().collectLatest { page ->
                coroutineScope {
                    val url = page.webContentData.currentUrl
                    web.webViewClient = page.navigationHandler
                    // Exposed to page scripts under the name app, so scrollToTop can be called
                    // from JavaScript.
                    web.addJavascriptInterface(page.javascriptBridge, "app")
                    launch {
                        page.refreshTriggerLive.asFlow()
                            .collect(BindingFilterCollector(FlowCollector { root.progress.visibility = View.VISIBLE }))
                    }
                    launch { page.scrollToTopLiveData.asFlow().collect { web.scrollTo(0, 0) } }
                    launch {
                        page.mergedContent.asFlow().collect {
                            if (it is String) {
                                root.progress.visibility = View.GONE
                                // The page URL is used as base so relative links and resources
                                // resolve against it.
                                web.loadDataWithBaseURL(url, it, "text/html", "utf-8", null)
                            }
                        }
                    }
                    launch {
                        page.contentUpdatesState.collect {
                            // An update for the page being shown reopens it without history,
                            // reloading it in place.
                            if (it.url == url) page.openPage(url, ContentStackManipulation.NoHistory)
                        }
                    }
                }
            }
        }
    }
}
