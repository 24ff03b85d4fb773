/*
 * Passes on only the LoadResult values of a mixed stream, buffered to the given capacity.
 */
package filters

import content.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filterIsInstance

class FilteredFlow(up: Flow<Any?>, capacity: Int) : Flow<LoadResult> by up.filterIsInstance<LoadResult>().buffer(capacity)
