/*
 * Resolves text to a KgoUrl, giving null unless the result is http or https.
 */
package content.url

import kgourl.KgoUrlCreator

object UrlResolver {
    fun interpret(url: String) = KgoUrlCreator.create(url)
}
