/*
 * Requests runtime permissions and routes each result to the callback that asked for it; a flow
 * wrapper drops values while the INTERNET permission is not granted.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filter
import util.Logger
import welbemex.kurogo.application.KurogoApplication

object PermissionRequester {
    private val callbacks = mutableListOf<(Boolean) -> Unit>()

    fun request(activity: Activity, permission: String, callback: (Boolean) -> Unit) {
        callbacks.add(callback)
        // The callback's list index doubles as the request code, so onResult finds it by that
        // code.
        activity.requestPermissions(arrayOf(permission), callbacks.lastIndex)
    }

    fun onResult(grantResults: IntArray, requestCode: Int) {
        // An empty grant array counts as denied; unknown codes are ignored.
        callbacks.getOrNull(requestCode)?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}

class PermissionResultCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Logger.info(if (granted) "Permission allowed" else "Permission refused")
}

class PermissionGatedFlow<T>(up: Flow<T>, capacity: Int) : Flow<T> by up.filter({
    /**
     * Each value is checked at emission time and dropped when the permission is not granted.
     */
    KurogoApplication.appContext.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
}).buffer(capacity)
