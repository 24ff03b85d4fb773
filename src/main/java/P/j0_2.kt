package P

import android.view.Window

object j0_2 {
    fun d(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
