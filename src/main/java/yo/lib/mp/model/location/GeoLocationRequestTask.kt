/*
 * Asks a GeoLocationMonitor for the current LocationInfo and finishes with it, or with an error.
 * With fastDetection and an already known location, it finishes at once without registering with
 * the host. Otherwise it starts a timeout timer and registers through onLocationRequestTaskStart.
 * The host later answers through onLocationDetectionFinish. When the timer fires first, the task
 * ends with a timeout error.
 */
package yo.lib.mp.model.location

import app.core2.getWorkerThread
import app.core2.logInfo
import app.time.DelayTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class GeoLocationRequestTask(
    private val host: GeoLocationMonitor
) : Task2() {
    @JvmField
    var fastDetection: Boolean = false
    private var isFastFinish: Boolean = false
    @JvmField
    var locationInfo: LocationInfo? = null
    private var timeoutTimer: DelayTimer? = null
    @JvmField
    var timeoutMs: Long = 5000

    /**
     * A fast finish never started a timer or registered with the host, so there is nothing to
     * undo.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isFastFinish) {
            return
        }
        var t = this.timeoutTimer
        if (t != null) {
            t.changeEvent.removeListener(timeoutTimerListener)
            t.stop()
            this.timeoutTimer = null
        }
        host.onLocationRequestTaskFinish(this)
    }

    override fun doStart() {
        getWorkerThread().assertThread()
        if (GeoLocationMonitor.TRACE) logInfo("LocationRequestTask.doStart()")
        performAfterStart()
    }


    private val timeoutTimerListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (GeoLocationMonitor.TRACE) {
                logInfo("GeoLocationMonitor.onTimeOut()")
            }
            errorFinish(RsError("Error", "timeout"))
        }
    }

    /**
     * A task that is not on the fast path waits at most timeoutMs (5000 by default) before
     * failing.
     */
    private fun performAfterStart() {
        if (fastDetection && host.locationInfo != null) {
            locationInfo = host.locationInfo
            isFastFinish = true
            done()
            return
        }
        val timer = DelayTimer(timeoutMs, 1)
        timer.changeEvent.addListener(this.timeoutTimerListener)
        timer.start()
        this.timeoutTimer = timer
        host.onLocationRequestTaskStart(this)
    }

    /**
     * A non-null error wins over locationInfo; otherwise a null locationInfo still completes the
     * task successfully.
     */
    fun onLocationDetectionFinish(locationInfo: LocationInfo?, error: RsError?) {
        if (error != null) {
            errorFinish(error)
            return
        }
        this.locationInfo = locationInfo
        done()
    }

    init {
        name = "GeoLocationRequestTask()"
    }
}
