/*
 * Spawns motor vessels on a random DelayTimer while playing, each created with channel index 3 and
 * launched at once. It also owns the sound pool the vessels use for their horns, created in doInit
 * and released in doDispose.
 */
package app.seaside

import random.RandomUtils
import app.sound.SoundHandle
import app.sound.SoundPoolFactory
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

class MotorVesselsPart : LandscapePart() {
    private val timer = DelayTimer(1000, 1)
    lateinit var soundPool: SoundHandle
        private set

    val sea: Sea get() = parent as Sea

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val vessel = createVessel()
            vessel?.launch()
            scheduleTimer()
        }
    }

    private fun createVessel(): MotorVessel? {
        val vessel = MotorVessel(3)
        add(vessel)
        // If attaching produced no display object, the vessel is removed again and null is
        // returned, so callers skip launch.
        if (vessel.dob == null) {
            remove(vessel)
            return null
        }
        return vessel
    }

    private fun scheduleTimer() {
        val play = isPlay
        timer.stop()
        if (!play) return

        var delay = 0f
        // With any child already present the wait is 60–600 s, otherwise 0–600 s. For example, a
        // draw of 90 gives 90000 ms.
        if (children.size > 0) delay = 60f
        delay = RandomUtils.randomBetween(delay, 600f)
        delay *= 1000
        timer.setDelay(delay.toLong())
        timer.cancel()
        timer.start()

    }

    override fun doAttach() {
        scheduleTimer()
        timer.changeEvent.add(timerListener)
    }

    override fun doDetach() {
        removeAll()
        timer.changeEvent.remove(timerListener)
        timer.stop()
    }

    override fun doPlay(play: Boolean) {
        scheduleTimer()
        soundPool.setPaused(!play)
    }

    override fun doSpecialEvent(kind: String): Boolean {
        if (kind == "e") {
            val vessel = createVessel()
            vessel?.launch()
            return true
        }

        return false
    }

    override fun doDispose() {
        soundPool.release()
    }

    override fun doInit() {
        soundPool = SoundPoolFactory.instance.create(getSoundManager())
    }

    fun disposeVessel(p: MotorVessel) {
        // Called from a vessel's finish listener once its scroll ends uncancelled.
        p.dispose()
    }
}
