/*
 * Turns link text into http or https URLs resolved against a configured base. KgoUrl wraps the
 * result with query editing and checks for external links and history mode. init must run first;
 * until then scheme and baseUrl are null.
 */
package kgourl

import android.net.Uri
import java.net.URI

object KgoUrlCreator {
    var baseUrl: String? = null
    var scheme: String? = null

    fun init(baseUrl: String, scheme: String) {
        this.baseUrl = baseUrl
        this.scheme = scheme
    }

    fun create(url: String): KgoUrl? = try {
        val prefix = "$scheme://"
        // A link in the app scheme has that prefix replaced by baseUrl; any other text resolves
        // relative to baseUrl.
        val text = if (url.startsWith(prefix)) baseUrl + url.removePrefix(prefix) else URI(baseUrl).resolve(url).toString()
        // Any exception, and any result that is not http or https, gives null.
        if (URI(text).scheme in listOf("http", "https")) KgoUrl(Uri.parse(text)) else null
    } catch (e: Exception) {
        null
    }
}

class KgoUrl(private var uri: Uri) {
    val query get() = queryParameters().ifEmpty { null }

    fun queryParameters(): Map<String, List<String>> = uri.queryParameterNames.associateWith { uri.getQueryParameters(it) }

    fun setQueryParameter(name: String, value: String) {
        val builder = uri.buildUpon().clearQuery()
        // Rebuilds the query, keeping other parameters in order and appending name last, which
        // replaces every earlier value of it.
        queryParameters().forEach { (key, values) -> if (key != name) values.forEach { builder.appendQueryParameter(key, it) } }
        uri = builder.appendQueryParameter(name, value).build()
    }

    /**
     * An explicit _kgourl_type parameter decides; without it, a URL is external when its host
     * differs from the base URL's host.
     */
    fun isExternal(): Boolean = uri.getQueryParameter("_kgourl_type")?.let { it == "external" }
        ?: (uri.host != KgoUrlCreator.baseUrl?.let { Uri.parse(it).host })

    fun historyMode(): String? = uri.getQueryParameter("_kgourl_history")

    fun absoluteUrl(): String? = uri.toString()

    /**
     * null for external URLs, which are not loaded as content.
     */
    fun contentUrl(): String? = if (isExternal()) null else absoluteUrl()
}
