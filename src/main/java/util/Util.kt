/*
 * Returns the text only when it parses as an absolute URI, otherwise null.
 */
package util

import java.net.URI

fun urlOrNull(text: String?): String? = text?.takeIf { runCatching { URI(it).isAbsolute }.getOrDefault(false) }
