/*
 * Suspending callable whose invocation emits Unit on the owner's clearSignal.
 */
package app.dependencies

class ClearApplicationDataContinuation(private val owner: EntryPointDependenciesImpl) {

    suspend operator fun invoke() {
        owner.clearSignal.emit(Unit)
    }
}
