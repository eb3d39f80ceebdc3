/*
 * Base class for controllers that put street actors on screen: start() hooks a TimerScript to the
 * context ticker and listens to context deltas, creates a first batch, then schedules repeated
 * spawns. Each time the timer finishes, one actor enters from the street entrance and the timer is
 * rescheduled with a new random period, so spawning loops until the timer is cancelled. When the
 * moment changes, validateScheduleSpawn starts or stops the timer to match doCanSpawn().
 * Subclasses change behaviour only through the do* hooks, and must set delayRange before start()
 * because scheduling reads it with a non-null assertion.
 */
package yo.lib.gl.town.street

import landscape.LandscapeContextDelta
import app.render.Vector2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import random.RandomUtils

open class AbstractStreetSpawnController(
    protected var welriVex: WelriVex
) {

    /**
     * Every context delta is passed to the subclass hook, but only a moment change re-checks
     * whether the spawn timer should run.
     */
    private val onLandscapeContextChange: EventListener<DeltaEvent> = EventListener { e: DeltaEvent ->
        var landscapeContextDelta = e.delta as LandscapeContextDelta
        var momentDelta = landscapeContextDelta.momentDelta
        if (momentDelta != null && momentDelta.moment) {
            validateScheduleSpawn()
        }
        doLandscapeContextChange(landscapeContextDelta)
    }

    @JvmField
    protected var delayRange: Vector2? = null

    protected lateinit var delayScript: TimerScript

    var isStarted = false

    /**
     * doDispose() runs even if start() was never called; the timer and listeners are touched only
     * after start, because delayScript is lateinit and reading it earlier would throw.
     */
    fun dispose() {
        this.doDispose()
        if (!this.isStarted) {
            return
        }
        delayScript.onFinishSignal.removeEventListener(onDelay)
        if (this.delayScript.isRunning) {
            this.delayScript.cancel()
        }
        welriVex.context.onDelta.removeEventListener(onLandscapeContextChange)
    }

    protected open fun doCanSpawn(): Boolean {
        return true
    }

    protected open fun doDispose() {
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
    }

    protected open fun doProvidePopulateCount(): Int {
        return 0
    }

    protected open fun doSpawn(fromEntrance: Boolean) {
    }

    protected open fun doStart() {
    }

    fun spawn(fromEntrance: Boolean) {
        this.doSpawn(fromEntrance)
    }

    /**
     * Runs when the timer ends: a cancelled timer spawns nothing, otherwise one actor enters from
     * the entrance and the next spawn is scheduled, which keeps the loop going.
     */
    private val onDelay: EventListener<Script.ScriptEvent> = EventListener<Script.ScriptEvent> {
        if (delayScript.isCancelled) {
            return@EventListener
        }
        this.spawn(true)
        scheduleSpawn()
    }

    protected fun populate() {
        var count = doProvidePopulateCount()
        for (i in 0..<count) {
            spawn(false)
        }
    }

    protected fun scheduleSpawn() {
        if (this.delayScript.isRunning) {
            this.delayScript.cancel()
        }
        // The new period is a random value from delayRange, truncated to a Long; for example a
        // bikes range of 5000 to 120000 gives a period somewhere in that span.
        var t = RandomUtils.randomValue(this.delayRange!!)
        this.delayScript.period = t.toLong()
        this.delayScript.start()
    }

    fun start() {
        this.isStarted = true
        this.doStart()
        var ticker = welriVex.context.ticker
        // The 1000 period given here is replaced by scheduleSpawn() before the timer is first
        // started.
        this.delayScript = TimerScript(1000L)
        this.delayScript.ticker = ticker
        this.delayScript.onFinishSignal.addEventListener(this.onDelay)
        this.delayScript.isPlay = true
        welriVex.context.onDelta.addEventListener(onLandscapeContextChange)
        if (this.doCanSpawn()) {
            this.populate()
            this.scheduleSpawn()
        }
    }

    // Starts or stops the spawn timer when the spawn permission changes
    protected fun validateScheduleSpawn() {
        var canSpawn = this.doCanSpawn()
        // Nothing changes when the timer's running state already matches the permission.
        if (canSpawn == this.delayScript.isRunning) return
        if (canSpawn) {
            this.scheduleSpawn()
        } else {
            this.delayScript.cancel()
        }
    }
}
