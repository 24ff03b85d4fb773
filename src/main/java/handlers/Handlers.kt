/*
 * Activity-side glue: initializers fetch the activity's ModuleViewModel and its navigation, and
 * observers open external URLs and handle back presses. Collectors render ScreenState into the
 * title, progress bar, action bar and toasts. Keyboard visibility comes from window insets through
 * a producer that unregisters its listener when the flow closes. A back press pops the shared
 * content stack and finishes the activity when only one entry remains.
 */
package handlers

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import content.ScreenState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.receiveAsFlow
import ui.message.TransientMessageHelper
import welbemex.kurogo.R
import welbemex.kurogo.activity.ModuleViewModel

class ModuleViewModelInitializer(private val activity: ComponentActivity) : () -> ModuleViewModel {
    /**
     * ViewModelProvider returns one ModuleViewModel per activity, kept across configuration
     * changes, so the other initializers and BackPressedHandler see the same instance.
     */
    override fun invoke() = ViewModelProvider(activity)[ModuleViewModel::class.java]
}

class NavigationViewModelInitializer(private val activity: ComponentActivity) : () -> NavigationViewModel {
    override fun invoke() = ModuleViewModelInitializer(activity)().navigation
}

class StyleHelperInitializer(private val activity: Activity) : () -> Resources.Theme {
    override fun invoke() = activity.theme
}

class NavigationViewModel {
    /**
     * Set to a URL by Pipeline's NavigationHandler for external links.
     */
    val events = MutableLiveData<String?>()
}

class NavigationObserver(private val activity: Activity) : Observer<String?> {
    override fun onChanged(value: String?) {
        // A null value launches nothing.
        value?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}

class BackPressedHandler(private val activity: ComponentActivity) : () -> Unit {
    override fun invoke() {
        if (!ModuleViewModelInitializer(activity)().contentStack.pop()) activity.finish()
    }
}

data class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ActivityResults {
    /**
     * With UNLIMITED capacity trySend does not fail for lack of room, and receiveAsFlow hands each
     * event to only one collector.
     */
    private val channel = Channel<ActivityResultEvent>(Channel.UNLIMITED)
    val events = channel.receiveAsFlow()

    fun send(event: ActivityResultEvent) {
        channel.trySend(event)
    }
}

class KeyboardVisibilityProducer(private val root: View) : suspend (ProducerScope<Boolean>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Boolean>) {
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            scope.trySend(insets.isVisible(WindowInsetsCompat.Type.ime()))
            insets
        }
        // Removing the listener on close stops sends into a closed channel.
        scope.awaitClose { ViewCompat.setOnApplyWindowInsetsListener(root, null) }
    }
}

class ContentStateCollector(private val screen: ScreenState, private val activity: Activity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = screen.presentation.collect { p ->
        activity.title = p.title
        activity.findViewById<View>(R.id.progress)?.visibility = if (p.loading) View.VISIBLE else View.GONE
        activity.actionBar?.apply {
            // When offline, the subtitle shows the offline string instead of the account.
            subtitle = if (p.online) p.account else activity.getString(R.string.offline)
            setBackgroundDrawable(ColorDrawable(p.color))
            if (p.chromeVisible) show() else hide()
        }
    }
}

class ContentEventCollector(private val screen: ScreenState, private val activity: Activity) : suspend (CoroutineScope) -> Unit {
    /**
     * A new helper per message uses the activity as the toast context.
     */
    override suspend fun invoke(scope: CoroutineScope) = screen.messages.collect { TransientMessageHelper(activity).show(it) }
}
