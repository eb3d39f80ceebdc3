/*
 * Builds and runs the app's startup task tree, and may run only once per process. doInit first
 * checks for a host init error and finishes with a translated error if there is one. Otherwise it
 * queues remote config, a group that loads options and then adds the model load, and finally
 * HostInitTask and the user weather disk load. After the model loads, an invoke task installs
 * locationCache as the host model. That invoke task's finish callback then initializes the cache,
 * adds the location migration and enqueues the background workers.
 */
package app.startup

import app.core.AppHost
import app.core.HostInitTask
import app.core2.Config
import app.location.migration.LocationMigration
import i18n.Strings
import remoteconfig.RemoteConfigLoadTask
import rs.lib.mp.RsError
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.InvokeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.AppHolder
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WeatherCachePurgeWorker
import yo.host.worker.WorkerLauncher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask

class HostLoadTask : CompositeTask() {
    companion object {
        /**
         * Kept in the companion, so it is shared by every instance: a second HostLoadTask in the
         * same process fails in doInit.
         */
        private var initialized = false
    }

    val locationCache = LocationCache()
    private val loadFinishListener = object: Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled installer task is treated as fatal rather than leaving the model half
            // set up.
            if (event.task.isCancelled) {
                throw IllegalStateException("Host.LoadTask cancelled")
            }
            val cache = AppHost.instance.model
            cache.initialize()
            // The migration is added only here, after the cache is initialized, so it runs on a
            // model that is already installed.
            addLocationTask()
            CheckShowcaseVersionWorker.enqueuePeriodic(AppHost.instance.context)
            WeatherCachePurgeWorker.enqueue(AppHost.instance.context)
        }
    }

    private fun addLocationTask() {
        val migrationTask = CompositeTask()
        LocationMigration().attach(migrationTask)
        add(migrationTask)
    }

    override fun doInit() {
        isCancellable = false
        if (initialized) throw IllegalStateException("HostLoadTask.doInit() already seen")
        initialized = true

        if (AppHost.instance.initError != null) {
            errorFinish(RsError("error", Strings.translate("Error")))
            return
        }

        add(RemoteConfigLoadTask(), skipError = true)
        val loadGroup = CompositeTask()
        add(loadGroup, skipError = true)

        loadGroup.add(YoModel.options.loadTask, true)
        // This lambda's add calls go to HostLoadTask itself, not to loadGroup.
        loadGroup.add(InvokeTask {
            // The action is started before the two adds and marked done after them, so it stays
            // running until the follow-up tasks are queued.
            val action = ActionTask()
            action.start()
            add(action)
            add(YoModel.loadTask, skipError = false, mode = "successive")

            val invoke = InvokeTask {
                AppHost.instance.model = locationCache
            }
            add(invoke, skipError = false, mode = "successive")
            invoke.onFinishCallback = loadFinishListener

            action.done()
        }, skipError = true, mode = "successive")
        add(HostInitTask())
        WorkerLauncher.instance.schedule(AppHolder.host.workerContext)
        add(UserWeatherDiskLoadTask())
    }

    override fun doChildFinish(childTask: Task2) {
        if (Config.crashReportingEnabled) {
            Config.debugMode
        }
    }

}
