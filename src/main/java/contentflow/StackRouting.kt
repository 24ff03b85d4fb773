package contentflow

import host.ContentHost

object StackRouting {
    data class Request(val host: ContentHost, val entry: Any?)
}

class StackActionRequest(
    private val host: ContentHost,
    val entry: Any?,
    private val eventHandler: (StackRouting.Request) -> Unit,
) {
    fun dispatch(config: Any? = entry) = eventHandler(StackRouting.Request(host, config))
}
