package contentflow

import contentstack.ContentStackEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that only passes pop events on to [upstream].
 */
class ContentFilterCollector<T>(val upstream: FlowCollector<T>) : FlowCollector<T> {

    /**
     * Every value is cast to ContentStackEvent, so any other type throws; events other than POP
     * are dropped.
     */
    override suspend fun emit(value: T) {
        value as ContentStackEvent
        if (value.type == ContentStackEvent.Type.POP) {
            upstream.emit(value)
        }
    }
}
