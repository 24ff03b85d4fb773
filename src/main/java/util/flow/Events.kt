/*
 * Unbounded buffering, so emitters never suspend on slow collectors.
 */
package util.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer

fun <T> Flow<T>.asEvents(): Flow<T> = buffer(Channel.UNLIMITED)
