package O4

import content.LoadResult
import content.Loader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach

class L_2<T>(up: Flow<T>, capacity: Int) : Flow<T> by up.distinctUntilChanged().buffer(capacity)

class N_2(up: Flow<Any?>, loader: Loader, capacity: Int) :
    Flow<LoadResult> by up.filterIsInstance<LoadResult>().onEach({ loader.last = it }).buffer(capacity)

class i_2<T : Any>(up: Flow<T?>, capacity: Int) : Flow<T> by up.filterNotNull().buffer(capacity)
