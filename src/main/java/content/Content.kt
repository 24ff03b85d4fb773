package content

import content.request.ContentRequest
import content.viewmodel.WebViewViewModel
import kgourl.KgoUrl

enum class ContentStackManipulation { Default, Push, Pop, NoHistory }

data class UrlStackEntry(
    val kgoUrl: KgoUrl,
    val contentRequest: ContentRequest,
    val history: ContentStackManipulation = ContentStackManipulation.Default,
    val previous: UrlStackEntry? = null,
)

typealias ContentRequestViewModel = WebViewViewModel
