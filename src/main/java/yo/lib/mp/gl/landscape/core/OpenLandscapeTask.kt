/*
 * Composite task that creates a landscape load task through LandscapeTaskFactory. When that load
 * finishes without being cancelled, it installs the resulting landscape on the host and
 * invalidates the host. Ids starting with "#" are rejected at construction after being recorded
 * for crash reports. The reloading flag must be set before the load finishes, and it marks the
 * context as reloading only if the load succeeded.
 */
package yo.lib.mp.gl.landscape.core

import app.core2.CrashReporter
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class OpenLandscapeTask(private val landscapeHost: LandscapeHost, val landscapeId: String) : CompositeTask() {
    @JvmField
    var reloading: Boolean = false
    private var loadTask: LandscapeTask? = null

    init {
        if (landscapeId.startsWith("#")) {
            CrashReporter.setString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=" + landscapeId
    }

    override fun doInit() {
        val loadTask = LandscapeTaskFactory.create(landscapeHost.context, landscapeId)
        this.loadTask = loadTask
        loadTask.onFinishCallback = finishListener
        add(loadTask)
    }

    private val finishListener = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loadTask = loadTask
            if (loadTask == null) {
                CrashReporter.setString("landscapeId", landscapeId)
                CrashReporter.recordException(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            // A cancelled load is dropped without touching the host or its context.
            if (loadTask.isCancelled) {
                this@OpenLandscapeTask.loadTask = null
                return
            }
            val context = landscapeHost.context
            context.reloading = reloading && loadTask.isSuccess
            val landscape = loadTask.landscape
            // The landscape is set whether or not the load succeeded; only context.reloading
            // depends on success.
            landscapeHost.setLandscape(landscape)
            this@OpenLandscapeTask.loadTask = null

            landscapeHost.invalidate()
        }
    }
}
