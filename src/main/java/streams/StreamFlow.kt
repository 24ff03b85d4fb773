/*
 * Adds a buffer of the given capacity to any flow.
 */
package streams

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer

class StreamFlow<T>(up: Flow<T>, capacity: Int) : Flow<T> by up.buffer(capacity)
