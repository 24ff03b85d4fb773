package welbemex.kurogo

import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import kgourl.KgoUrlCreator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ModuleActivityTest {
    private val hits = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun serve() {
        server.createContext("/") { x ->
            val page = "<p>${x.requestURI.path}</p>".toByteArray().also { hits += x.requestURI.path }
            x.sendResponseHeaders(if (x.requestURI.path == "/fail") 500 else 200, page.size.toLong())
            x.responseBody.use { it.write(page) }
        }
        server.start()
        KgoUrlCreator.init(base, "kgo")
    }

    @After
    fun stop() = server.stop(0)

    private fun page(path: String) = "<p>$path</p>"

    @Test
    fun deepLinkShowsPageAndBackReturns() {
        val activity = launch { setAction(Intent.ACTION_VIEW).data = Uri.parse("kgo://a.html") }
        idle { activity.shown?.data == page("/a.html") }
        assertEquals(page("/a.html"), activity.shown?.data)
        assertEquals(2, activity.model.contentStack.entries.size)
        assertTrue(activity.shown!!.baseUrl.endsWith("a.html?_kgourl_type=internal&_kgourl_navigationparent=internal"))
        val requests = hits.size
        activity.onBackPressedDispatcher.onBackPressed()
        idle { activity.shown?.data == page("/") }
        assertEquals(page("/"), activity.shown?.data)
        assertEquals(requests, hits.size)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
