/*
 * Small flow adapters that map, filter or de-duplicate streams between the loader, session and
 * screen state. Each one buffers to the given capacity so a slow collector does not immediately
 * stall its source.
 */
package ui

import android.net.Uri
import content.LoadRequest
import content.LoadResult
import content.Loader
import content.Session
import content.navigation.PageRequest
import content.state.LoadingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

class RequestMappingFlow(up: Flow<LoadRequest>, capacity: Int) :
    Flow<LoadingState> by up.map({ LoadingState.LOADING }).buffer(capacity)

class StatusMappingFlow(up: Flow<Session.Status>, capacity: Int) :
    Flow<Boolean> by up.map({ it == Session.Status.ACTIVE }).buffer(capacity)

class ScreenMappingFlow(up: Flow<String?>, capacity: Int) :
    Flow<String> by up.filterNotNull().map({ Uri.parse(it).let { uri -> uri.lastPathSegment ?: uri.host ?: it } }).buffer(capacity)

class FlagFlow(up: Flow<LoadingState?>, capacity: Int) : Flow<Boolean> by up.map({ it == LoadingState.LOADED }).buffer(capacity)

class EventFlow(up: Flow<PageRequest>, capacity: Int) : Flow<String?> by up.map({ it.navigation.absoluteUrl() }).buffer(capacity)

class DistinctFlow<T>(up: Flow<T>, capacity: Int) : Flow<T> by up.distinctUntilChanged().buffer(capacity)

class LoadResultFlow(up: Flow<Any?>, loader: Loader, capacity: Int) :
    Flow<LoadResult> by up.filterIsInstance<LoadResult>().onEach({ loader.last = it }).buffer(capacity)

class NonNullFlow<T : Any>(up: Flow<T?>, capacity: Int) : Flow<T> by up.filterNotNull().buffer(capacity)
