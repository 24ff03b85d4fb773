/*
 * One navigation request: target URL, stack options, history handling, theme and whether to
 * refetch a page already shown.
 */
package content.navigation

import content.ContentStackManipulation
import content.request.PageOptions
import content.state.ThemeConfig
import kgourl.KgoUrl

data class PageRequest(
    val navigation: KgoUrl,
    val options: PageOptions,
    val stackAction: ContentStackManipulation,
    val contentSettings: ThemeConfig,
    val reload: Boolean,
)
