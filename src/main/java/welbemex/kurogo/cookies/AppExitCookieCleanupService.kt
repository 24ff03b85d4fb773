/*
 * Runs as a started service whose job is to wipe WebView session cookies when the app's task is
 * removed. isRunning tracks whether the service is between start and destroy.
 */
package welbemex.kurogo.cookies

import android.app.Service
import android.content.Intent
import android.webkit.CookieManager

class AppExitCookieCleanupService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isRunning = true
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Passing null skips the completion callback, and the service then stops itself.
        CookieManager.getInstance().removeSessionCookies(null)
        stopSelf()
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    companion object {
        var isRunning = false
    }
}
