package welbemex.kurogo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import welbemex.kurogo.activity.ModuleActivity
import welbemex.kurogo.activity.ModuleViewModel

fun launch(setup: Intent.() -> Unit = {}): ModuleActivity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    val intent = Intent(app, ModuleActivity::class.java).apply(setup)
    return Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
}

fun idle(until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + 10000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (!until() && System.currentTimeMillis() < end)
}

val ModuleActivity.model get() = ViewModelProvider(this)[ModuleViewModel::class.java]
val ModuleActivity.shown get() = shadowOf(findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL

/** The start: `mvn -q test -Dtest=Launch -Durl=kgo://a.html` opens the link (no url: a plain launch) and prints what shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val activity = launch { System.getProperty("url")?.let { setAction(Intent.ACTION_VIEW).data = Uri.parse(it) } }
        val screen = activity.model.contentViewModel
        idle { activity.shown?.baseUrl == screen.page.value?.webContentData?.currentUrl && !screen.presentation.value.loading }
        println("Title: ${activity.title}\nSubtitle: ${activity.actionBar?.subtitle}\n${activity.shown?.data}")
    }
}
