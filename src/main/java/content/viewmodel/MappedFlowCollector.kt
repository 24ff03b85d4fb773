/*
 * Turns each page update into its payload text and emits that string to the wrapped collector;
 * non-PageUpdate values fail the cast.
 */
package content.viewmodel

import content.request.PageUpdate
import kotlinx.coroutines.flow.FlowCollector

class MappedFlowCollector<T>(
    private val delegate: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as PageUpdate
        val text = value.payload.text
        delegate.emit(text)
    }
}
