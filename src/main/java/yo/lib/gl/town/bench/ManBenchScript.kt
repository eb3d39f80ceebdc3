/*
 * Drives a man sitting on a bench through countdown timers advanced in doTick, each using -1 as
 * inactive. Starting marks the seat occupied and either sits at once or first stands for a short
 * delay. A timeout, bad bench conditions or a tap lead to a short stand-up step and then finish.
 * Finishing notifies the bench's exitHandler unless cancelled and always releases the seat.
 */
package yo.lib.gl.town.bench

import core.TimeRange
import landscape.LandscapeContextDelta
import random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayEvent
import yo.lib.gl.town.man.ManScript

class ManBenchScript(private val bench: BenchPart, private val seat: BenchSeat) : ManScript(checkNotNull(seat.man)) {

    companion object {
        /**
         * Delays, in the tick's time unit: leaving after conditions turn bad, leaving anyway, time
         * between posture changes, and standing before exit.
         */
        private val ENOUGH_RANGE = TimeRange(10000, 60000)
        private val TIMEOUT_RANGE = TimeRange(10000, 60000)
        private val CHANGE_POSTURE_RANGE = TimeRange(5000, 20000)
        private val EXIT_STAND_RANGE = TimeRange(200, 200)
    }

    private var isExitPending = false
    private var standTimer = -1L
    private var timeoutTimer = -1L
    private var enoughTimer = -1L
    private var changePostureTimer = -1L
    private var exitStandTimer = -1f
    var startSitting = false

    /**
     * Only full or weather changes can alter the bench condition, so only those re-check it.
     */
    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {

        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeContextDelta
            if (delta.all || delta.weather) {
                updateEnough()
            }
        }
    }

    private fun changePosture() {
        val body = man.manBody
        // Posture is left alone while the man holds a newspaper.
        if (!body.newspaper) {
            body.randomiseSitPosture(false)
        }
    }

    private fun requestStandExit() {
        // Stopping posture changes keeps the man in the standing front pose during the exit delay.
        if (changePostureTimer != -1L) {
            changePostureTimer = -1L
        }
        man.worldY = 0f
        man.manBody.selectArmature("Front")
        exitStandTimer = EXIT_STAND_RANGE.random().toFloat()
    }

    private fun sit() {
        man.canDragUp = false
        man.manBody.randomiseSitPosture(Math.random() < 0.5)
        man.worldX = seat.x
        // Projects the bench's seat screen y at the bench depth into world y, so the man lines up
        // with the seat.
        man.worldY = checkNotNull(man.projector).screenToWorldY(bench.seatScreenY, bench.z)
        man.worldZ = bench.z
        man.direction = 4
        timeoutTimer = TIMEOUT_RANGE.random()
        changePostureTimer = CHANGE_POSTURE_RANGE.random()
        updateEnough()
    }

    private fun stand() {
        val body = man.manBody
        body.selectArmature("Front")
        body.requireCurrentArmature().animation.gotoAndStop("default")
        standTimer = 250
    }

    private fun updateEnough() {
        val good = bench.isGoodCondition()
        // Returns early when the timer already matches: good with no countdown, or bad with one
        // running, so an ongoing countdown is not restarted. Good conditions cancel it; bad ones
        // start one from ENOUGH_RANGE.
        if (good == (enoughTimer == -1L)) return
        if (good) {
            enoughTimer = -1L
        } else {
            enoughTimer = ENOUGH_RANGE.random()
        }
    }

    override fun doFinish() {
        man.canDragUp = true
        man.context.onChange.remove(onLandscapeContextChange)
        // A cancelled script skips the exit handler, but the seat is released in both cases.
        if (!isCancelled) {
            bench.exitHandler?.onExit(seat, man)
        }
        bench.releaseSeat(seat)
    }

    override fun doStart() {
        seat.occupied = true
        man.context.onChange.add(onLandscapeContextChange)
        // startSitting skips the 250 stand delay set in stand().
        if (startSitting) {
            sit()
        } else {
            stand()
        }
        val welriVex = man.welriVex
        if (!welriVex.haveActor(man)) {
            welriVex.addActor(man)
        }
    }

    override fun doTick(dt: Long) {
        // Example: with standTimer 250 and ticks of 100, it goes 150, 50, -50, and sit() runs on
        // the third tick.
        if (standTimer != -1L) {
            standTimer -= dt
            if (standTimer < 0) {
                standTimer = -1L
                sit()
            }
        }
        if (timeoutTimer != -1L) {
            timeoutTimer -= dt
            if (timeoutTimer < 0) {
                timeoutTimer = -1L
                requestStandExit()
            }
        }
        if (enoughTimer != -1L) {
            enoughTimer -= dt
            if (enoughTimer < 0) {
                enoughTimer = -1L
                requestStandExit()
            }
        }
        if (exitStandTimer != -1f) {
            exitStandTimer -= dt
            if (exitStandTimer < 0) {
                exitStandTimer = -1f
                requestExit()
            }
        }
        // The posture timer re-arms itself, so changes repeat until requestStandExit clears it.
        if (changePostureTimer != -1L) {
            changePostureTimer -= dt
            if (changePostureTimer < 0) {
                changePostureTimer = CHANGE_POSTURE_RANGE.random()
                changePosture()
            }
        }
        // Checked last, so an exit requested by exitStandTimer earlier in this tick finishes in
        // the same tick.
        if (isExitPending) {
            isExitPending = false
            finish()
        }
    }

    private fun requestExit() {
        isExitPending = true
    }

    /**
     * Tapping the man starts the stand-up exit at once.
     */
    override fun doTap(e: DisplayEvent) {
        requestStandExit()
    }
}
