/*
 * Provides shared Robolectric helpers for the tests. They launch the activity with a customised
 * intent and poll the main looper until a condition holds. They also read the activity's view
 * model and its last-loaded web content. The Launch test prints the title, the subtitle and the
 * HTML once the chrome state matches the shown page.
 */
package welbemex.kurogo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import welbemex.kurogo.activity.ModuleActivity
import welbemex.kurogo.activity.ModuleViewModel

val app get() = RuntimeEnvironment.getApplication()

fun launch(setup: Intent.() -> Unit = {}): ActivityController<ModuleActivity> {
    // INTERNET is granted before every build.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    return Robolectric.buildActivity(ModuleActivity::class.java, Intent(app, ModuleActivity::class.java).apply(setup)).setup()
}

/**
 * Runs pending main-looper work up to 1000 times with 10 ms sleeps, which gives background work
 * about ten seconds. It returns early once until holds.
 */
fun idle(until: () -> Boolean = { true }) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(10)
    }
}

fun expect(condition: () -> Boolean) {
    idle(condition)
    // Asserting after the wait makes a timeout fail instead of passing silently.
    assertTrue(condition())
}

/**
 * ViewModelProvider returns the activity's existing instance, so tests see the same pipeline the
 * activity uses.
 */
val ModuleActivity.model get() = ViewModelProvider(this)[ModuleViewModel::class.java]
val ModuleActivity.shown get() = shadowOf(findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL

// The start (see README): opens -Durl=LINK, or the home page, and prints what shows.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val activity = launch { System.getProperty("url")?.let { setAction(Intent.ACTION_VIEW).data = Uri.parse(it) } }.get()
        // Waits until the shown page's base URL equals the value in the chrome state.
        idle { activity.shown?.baseUrl == activity.model.contentViewModel.chromeState.value }
        println("Title: ${activity.title}\nSubtitle: ${activity.actionBar?.subtitle}\n${activity.shown?.data}")
    }
}
