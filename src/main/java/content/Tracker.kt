// Stand-in for the analytics service, which is not rebuilt: it only logs each viewed page.
package content

class Tracker {
    fun track(page: Any) = L6.a_2.a.a("Viewed $page")
}
