/*
 * Selects whether a pipeline uses the tab or the modal view model cache.
 */
package host

enum class ContentHost { TAB, MODAL }
