package app.dependencies

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.MutableLiveData
import content.viewmodel.WebViewViewModel
import content.web.RawContent

class NavigationHandler(private val viewModel: WebViewViewModel) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        viewModel.openPage(url, addToStack = true)
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        viewModel.rawContent.value = RawContent(MutableLiveData(RawContent.PageState(view.title ?: url)))
    }
}
