/*
 * Wraps a plain web address as a content request that carries only its URL.
 */
package web

import content.request.ContentRequest

data class WebRequest(override val url: String) : ContentRequest
