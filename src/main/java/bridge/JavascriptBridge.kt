/*
 * Exposes scrollToTop to page JavaScript; it does nothing until binding is set.
 */
package bridge

import android.webkit.JavascriptInterface
import content.viewmodel.WebViewViewModel

class JavascriptBridge {
    var binding: WebViewViewModel? = null

    @JavascriptInterface
    fun scrollToTop() {
        binding?.scrollToTop()
    }
}
