package content.viewmodel

import content.request.PageUpdate
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the updates whose page address matches the view model's current URL. */
class FilteredFlowCollector<T>(
    private val delegate: FlowCollector<T>,
    private val viewModel: WebViewViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val data = viewModel.webContentData
        value as PageUpdate
        // An update passes if either its page address or its main-page address equals currentUrl;
        // a non-PageUpdate value throws.
        if (
            value.pageContext.currentPageAddress == data.currentUrl ||
            value.pageContext.fromMainPageInfo == data.currentUrl
        ) {
            delegate.emit(value)
        }
    }
}
