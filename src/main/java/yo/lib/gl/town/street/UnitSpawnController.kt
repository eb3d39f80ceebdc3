/*
 * Schedules spawn events for a pool of units, using one lazily created DelayScript driven by the
 * given FrameTicker. Changing unitCount or expectedUnitCount calls validate(), which cancels any
 * pending delay. While unitCount is below expectedUnitCount, validate() starts a new randomised
 * delay. When that delay finishes without being cancelled, onSpawn fires. Nothing reschedules
 * after a spawn, so the caller must update the counts or call schedule() to get the next one.
 */
package yo.lib.gl.town.street

import random.RandomUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.script.DelayScript
import rs.lib.mp.script.Script
import app.time.FrameTicker

class UnitSpawnController(private val ticker: FrameTicker) {
    /**
     * Created on the first validate(); dispose() drops it, so a later validate() builds a fresh
     * one.
     */
    private var delayScript: DelayScript? = null
    var expectedUnitCount = 0
        set(expectedUnitCount) {
            if (field == expectedUnitCount) return
            field = expectedUnitCount
            isInvalid = true
            validate()
        }
    /**
     * Forces validate() to restart the delay even when one is already running.
     */
    private var isInvalid = false
    var unitCount = 0
        set(unitCount) {
            if (field == unitCount) return
            field = unitCount
            isInvalid = true
            validate()
        }
    private val onDelay: EventListener<Script.ScriptEvent> = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent) {
            val script = event.script as DelayScript
            if (script.isCancelled) return
            onSpawn.dispatch(null)
        }
    }
    @JvmField
    var onSpawn = EventSignal<Any?>()
    @JvmField
    var fixedDelay: Long = -1
    /**
     * Only marks the state invalid; the new value applies at the next validate(), which runs from
     * a count change or from schedule().
     */
    var averageUnitLife = 1000f
        set(averageUnitLife) {
            if (field == averageUnitLife) return
            field = averageUnitLife
            isInvalid = true
        }

    /**
     * A clean state with a running delay is left alone, so schedule() does not restart a pending
     * spawn.
     */
    private fun validate() {
        if (!isInvalid) {
            val delayScript = delayScript
            if (delayScript != null && delayScript.isRunning) return
        }
        isInvalid = false
        var delayScript = delayScript
        if (delayScript == null) {
            delayScript = DelayScript(1000)
            delayScript.setTicker(ticker)
            delayScript.onFinishSignal.add(onDelay)
            this.delayScript = delayScript
        }
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // With expectedUnitCount 0 and unitCount 0 this is false, so the division below never
        // divides by zero.
        val completed = unitCount < expectedUnitCount
        delayScript.setPlay(completed)
        if (!completed) return
        val delta = 0.5f
        val unitDelay = averageUnitLife / expectedUnitCount
        // Example: averageUnitLife 1000 and expectedUnitCount 4 give unitDelay 250, so the delay
        // is a random value from 125 to 375 ms.
        val delay: Long = RandomUtils.randomFloat(unitDelay * (1 - delta), unitDelay * (1 + delta)).toLong()
        // Any fixedDelay other than -1 replaces the random delay.
        delayScript.setDelay(if (fixedDelay != -1L) fixedDelay else delay)
        delayScript.start()
    }

    fun cancel() {
        val delayScript = delayScript
        if (delayScript != null && delayScript.isRunning) {
            delayScript.cancel()
        }
    }

    fun dispose() {
        val delayScript = delayScript
        if (delayScript != null) {
            if (delayScript.isRunning) {
                delayScript.cancel()
            }
            this.delayScript = null
        }
    }

    fun schedule() {
        validate()
    }
}
