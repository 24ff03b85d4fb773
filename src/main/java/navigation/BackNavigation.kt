/*
 * Registers a back callback tied to the owner's lifecycle, so it goes away when the owner is
 * destroyed.
 */
package navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.addCallback
import androidx.lifecycle.LifecycleOwner

object BackNavigation {
    fun register(dispatcher: OnBackPressedDispatcher, owner: LifecycleOwner, handler: () -> Unit) =
        dispatcher.addCallback(owner) { handler() }
}
