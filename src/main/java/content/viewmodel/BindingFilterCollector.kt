/*
 * Forwards only Boolean true values to the wrapped collector and drops false; non-Boolean values
 * fail the cast.
 */
package content.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class BindingFilterCollector<T>(
    private val delegate: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as Boolean
        if (value) {
            delegate.emit(value)
        }
    }
}
