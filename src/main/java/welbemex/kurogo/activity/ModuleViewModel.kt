/*
 * Builds one screen's content machinery inside a view model, so it outlives configuration changes.
 * A navigation model and a content stack both feed a pipeline, and all of them are tied to
 * viewModelScope. The pipeline also exposes the screen state and keyboard visibility. Activity
 * results that come back OK make the pipeline's session refresh.
 */
package welbemex.kurogo.activity

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import content.Pipeline
import contentstack.ContentStack
import handlers.ActivityResults
import handlers.NavigationViewModel
import host.ContentHost
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class ModuleViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application), KoinComponent {
    /**
     * A missing or false "modal" entry in the saved state gives a tab host.
     */
    val isModal = handle.get<Boolean>("modal") == true
    val navigation = NavigationViewModel()
    val contentStack = ContentStack(viewModelScope)
    val pipeline = Pipeline(viewModelScope, contentStack, navigation, if (isModal) ContentHost.MODAL else ContentHost.TAB, get(), application)
    val contentViewModel = pipeline.screenState
    val keyboardVisible = pipeline.screenState.keyboardVisible
    val activityResults = ActivityResults()

    init {
        viewModelScope.launch {
            // Only RESULT_OK emits a refresh, and any other result code is ignored.
            activityResults.events.collect { if (it.resultCode == Activity.RESULT_OK) pipeline.session.refreshes.emit(Unit) }
        }
    }
}
