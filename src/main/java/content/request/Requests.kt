/*
 * Request and update types shared by loading and view models; a PageUpdate pairs two page
 * addresses with fetched text.
 */
package content.request

interface ContentRequest {
    val url: String
}

data class PageOptions(val storage: String, val resetStack: Boolean)

data class PageUpdate(val pageContext: PageContext, val payload: Payload) {
    data class PageContext(val currentPageAddress: String, val fromMainPageInfo: String)
    data class Payload(val text: String)
}
