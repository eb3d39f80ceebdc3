package core

import android.app.Application
import android.content.Context
import android.os.Handler
import app.core2.AppContext
import app.download.NetworkMonitor
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * Holds the running application for code that has no context of its own. setApplication is
 * called once at start-up; before that instance is not set.
 */
class AppHolder private constructor(private val androidApplication: Application) {
    /**
     * The app as callers reach it: its context and services.
     */
    val application: AppHolder
        get() = this

    @get:JvmName("contextValue")
    val context: Context
        get() = androidApplication

    fun getContext(): Context = androidApplication

    val appContext: Context
        get() = androidApplication

    val androidContext: Context
        get() = androidApplication

    /**
     * Context for work started in the background.
     */
    val workerContext: Context
        get() = androidApplication

    val handler: Handler
        get() = AppContext.mainHandler

    fun getMainHandler(): Handler = AppContext.mainHandler

    val app: AppHolder
        get() = this

    /**
     * The app's main thread, where the screens run.
     */
    val mainThread: ThreadController
        get() = ThreadManager.getEventLoop()

    val mainThreadController: ThreadController
        get() = mainThread

    val dispatcher: ThreadController
        get() = mainThread

    @get:JvmName("threadControllerValue")
    val threadController: ThreadController
        get() = mainThread

    fun getThreadController(): ThreadController = mainThread

    fun isOnline(): Boolean = NetworkMonitor.isConnected()

    @JvmName("self")
    fun get(): AppHolder = this

    fun current(): AppHolder = this

    fun app(): AppHolder = this

    fun getComponent(): AppHolder = this

    /**
     * Tells that a guide over the main screen has finished.
     */
    val onGuideFinished = EventSignal<Any?>()

    fun notifyGuideFinished() {
        onGuideFinished.dispatch(null)
    }

    companion object {
        @get:JvmName("instanceValue")
        lateinit var instance: AppHolder

        /**
         * The missing resource or atlas found at start-up; the screens then show only an error.
         */
        @JvmField
        var resourceError: String? = null

        @JvmField
        var rslibError = false

        @JvmStatic
        val missingResource: String?
            get() = resourceError

        @JvmStatic
        fun setApplication(application: Application) {
            AppContext.application = application
            instance = AppHolder(application)
        }

        @JvmStatic
        fun getInstance(): AppHolder = instance

        @JvmStatic
        fun get(): AppHolder = instance

        fun app(): AppHolder = instance

        @get:JvmName("hostValue")
        val host: AppHolder
            get() = instance

        @JvmStatic
        fun getHost(): AppHolder = instance

        val holder: AppHolder
            get() = instance

        val shared: AppHolder
            get() = instance

        val app: AppHolder
            get() = instance

        val component: AppHolder
            get() = instance
    }
}
