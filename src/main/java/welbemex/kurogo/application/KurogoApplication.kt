/*
 * Sets up process-wide state when the app starts. It stores the application context and configures
 * the URL creator from string resources. It then starts Koin with singletons for view binding and
 * entry-point dependencies, and stops Koin on terminate.
 */
package welbemex.kurogo.application

import android.app.Application
import android.content.Context
import app.dependencies.EntryPointDependenciesImpl
import kgourl.KgoUrlCreator
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import viewbinding.BinderFactory
import welbemex.kurogo.R

class KurogoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before Koin starts, so code that reads appContext after onCreate finds it assigned.
        appContext = this
        KgoUrlCreator.init(getString(R.string.base_url), getString(R.string.url_scheme))
        val app = this
        startKoin {
            modules(module {
                single { BinderFactory() }
                single { EntryPointDependenciesImpl(app) }
            })
        }
    }

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    companion object {
        /**
         * This is lateinit, so reading it before onCreate runs throws.
         */
        lateinit var appContext: Context
    }
}
