/*
 * A page's current URL, plus a live title for the content shown.
 */
package content.web

import androidx.lifecycle.LiveData

data class WebContentData(val currentUrl: String)

class RawContent(val pageState: LiveData<PageState>) {
    data class PageState(val title: String)
}
