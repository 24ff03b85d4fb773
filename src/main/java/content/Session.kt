package content

import androidx.lifecycle.MutableLiveData
import app.dependencies.EntryPointDependenciesImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class Account {
    val state = MutableLiveData<String?>()
}

class Session(val scope: CoroutineScope, private val dependencies: EntryPointDependenciesImpl, val account: Account) {
    enum class Status { NEW, ACTIVE, ENDED }

    // What the sign-in service, which is not rebuilt, sends.
    enum class Event { SIGNED_OUT }

    val status = MutableStateFlow(Status.NEW)
    val refreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val preferences = dependencies.preferences
    val events = MutableSharedFlow<Event>(extraBufferCapacity = 16)

    suspend fun clearData() = dependencies.clearApplicationData()
}

class SessionStartTask(private val session: Session) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.status.value = Session.Status.ACTIVE
    }
}

class SessionStatusHandler(private val session: Session) : suspend (Boolean) -> Unit {
    override suspend fun invoke(active: Boolean) = if (active) session.refreshes.emit(Unit) else session.clearData()
}

class SessionRefreshHandler(private val session: Session) : suspend (Unit) -> Unit {
    override suspend fun invoke(refresh: Unit) = session.preferences.reload()
}

class SessionPreferencesHandler(private val session: Session) : suspend (Map<String, *>) -> Unit {
    override suspend fun invoke(values: Map<String, *>) {
        session.account.state.value = values["account"] as? String
    }
}

class SessionEventHandler(private val session: Session) : suspend (Session.Event) -> Unit {
    override suspend fun invoke(event: Session.Event) {
        if (event == Session.Event.SIGNED_OUT) session.status.value = Session.Status.ENDED
    }
}
