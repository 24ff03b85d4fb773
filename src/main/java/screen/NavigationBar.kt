/*
 * Turns off the system contrast scrim behind the navigation bar.
 */
package screen

import android.view.Window

object NavigationBar {
    fun disableContrast(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
