package app.dependencies

import android.content.Context
import android.webkit.CookieManager
import content.request.ContentRequest
import content.request.PageUpdate
import content.state.ThemeConfig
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
    val pageUpdates = MutableSharedFlow<PageUpdate>(replay = 16)
    val contentRequests = MutableSharedFlow<ContentRequest>(extraBufferCapacity = 16)
    val resourceProvider = ResourceProvider(context.resources)
    val transientMessageHelper = TransientMessageHelper(context)

    init {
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
