// Stand-in for the analytics service, which is not rebuilt: it only logs each viewed page.
package content

import util.Logger

class Tracker {
    /**
     * PresentationController.viewed calls this only when the page differs from the last one
     * viewed.
     */
    fun track(page: Any) = Logger.info("Viewed $page")
}
