/*
 * Base for location sources: subclasses create tasks and implement the start, stop, prepare and
 * accuracy hooks, while this class holds the shared state. dispatchLocation stores lastLocation
 * before firing locationFlow, and errors go out on errorFlow. startMonitoring and stopMonitoring
 * must alternate, and high accuracy is reference-counted.
 */
package app.task

import rs.lib.mp.RsError
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

abstract class LocationMonitor {
    private var requested: Boolean = false
    /**
     * Outstanding requestHighAccuracy calls; releaseHighAccuracy throws at zero, so it never goes
     * negative.
     */
    private var highAccuracyCount = 0

    val locationFlow = EventSignal<LocationFix>()
    val errorFlow = EventSignal<RsError>()

    var lastLocation: LocationFix? = null
        private set

    var active = false
    var monitoring = false
        get() = field
        private set

    protected val isHighAccuracyActive: Boolean
        get() = highAccuracyCount > 0

    /**
     * GPS is used only while someone asks for high accuracy.
     */
    protected fun isGpsAllowed(): Boolean = isHighAccuracyActive

    /**
     * On finish the task's owner, if any, is published as a location; a task with no owner
     * dispatches nothing.
     */
    fun createTaskWithCallback(): OwnedTask {
        val taskInstance = newTask()
        // Publish the task's location once it finishes
        taskInstance.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                taskInstance.owner?.let { dispatchLocation(it) }
            }
        }
        return taskInstance
    }

    protected abstract fun newTask(): OwnedTask
    protected abstract fun onPrepare()
    protected abstract fun onHighAccuracyChanged()
    protected abstract fun onStart()
    protected abstract fun onStop()

    /**
     * Stops monitoring only when it is running, so finishing a stopped monitor does not throw.
     */
    fun finish() {
        requested = true
        onPrepare()
        if (monitoring) {
            stopMonitoring()
        }
    }

    protected fun dispatchLocation(location: LocationFix) {
        lastLocation = location
        locationFlow.dispatch(location)
    }

    fun releaseHighAccuracy() {
        if (highAccuracyCount == 0) {
            throw IllegalStateException("highAccuracyRequestCount is 0")
        }
        highAccuracyCount--
        if (highAccuracyCount == 0) {
            onHighAccuracyChanged()
        }
    }

    /**
     * Example: two requests take the count from 0 to 2 but call onHighAccuracyChanged once; it
     * runs again only when the second release brings the count back to 0.
     */
    fun requestHighAccuracy() {
        highAccuracyCount++
        if (highAccuracyCount == 1) {
            onHighAccuracyChanged()
        }
    }

    fun startMonitoring() {
        if (monitoring) {
            throw IllegalStateException("already monitoring")
        }
        monitoring = true
        onStart()
    }

    fun stopMonitoring() {
        if (!monitoring) {
            throw IllegalStateException("monitoring is already stopped")
        }
        monitoring = false
        onStop()
    }

    protected fun dispatchError(error: RsError) {
        errorFlow.dispatch(error)
    }

    companion object {
        @JvmField
        var verbose: Boolean = false

        @JvmField
        var enabled: Boolean = false
    }
}
