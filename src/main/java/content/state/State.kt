/*
 * Loading phases and the theme color carried through screen state.
 */
package content.state

enum class LoadingState { LOADING, LOADED, FAILED }

data class ThemeConfig(val color: Int)
