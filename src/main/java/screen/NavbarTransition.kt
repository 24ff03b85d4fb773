/*
 * Any pending transition request hides chrome in ChromeCombiner.
 */
package screen

enum class NavbarTransition { Hide }

data class NavbarTransitionRequest(val transition: NavbarTransition)
