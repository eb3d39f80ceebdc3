/*
 * Drives one motor vessel across a sea channel. doAttachDob builds its Boat inside the sea's
 * channel sprite. launch then places it at a random depth and edge and starts a ScrollAction, and
 * a ticker listener advances that action each frame. When the action finishes without being
 * cancelled, the parent MotorVesselsPart disposes the vessel. A separate DelayTimer plays a horn
 * through the parent's sound pool at random intervals while the part is playing.
 */
package app.seaside

import landscape.LandscapeContextDelta
import random.RandomUtils
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ScrollAction
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class MotorVessel(private val index: Int) : LandscapePart() {
    private var vessel: Boat? = null
    private var motion: ScrollAction? = null
    /**
     * The first horn sets this and nothing here clears it. Once it is true, scheduleHorn uses the
     * longer 120–300 s range.
     */
    private var hornPending = false

    private val timer = DelayTimer(1000, 1)

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            playHorn()
            scheduleHorn()
        }
    }

    private val finishListener = object : Script.Listener {
        override fun onEvent(s: Script) {
            // A finish reported after cancel, as done in doDetach, leaves the vessel alone, so
            // only a natural end of the scroll removes it.
            if (checkNotNull(motion).isCancelled) return
            (this@MotorVessel.parent as MotorVesselsPart).disposeVessel(this@MotorVessel)
        }
    }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // launch must have created motion before the first tick reaches here, or checkNotNull
            // throws.
            val elapsedMs = context.ticker.deltaTime
            checkNotNull(motion).tick(elapsedMs)
        }
    }

    private fun randomSpeed(): Float {
        val result = RandomUtils.randomBetween(2f, 4f)
        // The magnitude is 2–4 with a random sign, e.g. -3.1, so about half the vessels get a
        // negative speed.
        if (Math.random() < 0.5) return -result
        else return result
    }

    private fun playHorn() {
        hornPending = true
        val width = landscape.getWidth()
        (parent as MotorVesselsPart).soundPool.play("yolib/motor_vessel_horn_1", .2f, checkNotNull(vessel).getScreenX() / width * 2 - 1, 0)
    }

    private fun scheduleHorn() {
        val part = parent as MotorVesselsPart
        var play = isPlay && part.soundPool != null
        timer.stop()
        if (!play) {
            return
        }
        // Example: with a horn already played and a draw of 150, the delay becomes 150000 ms after
        // the multiply below.
        var delay = if (hornPending) RandomUtils.randomBetween(120f, 300f) else RandomUtils.randomBetween(0f, 120f)
        delay *= 1000
        // About one time in fifty the horn is set for just one second, whatever the range drawn.
        if (Math.random() < .02f) delay = 1000f
        timer.setDelay(delay.toLong())
        timer.cancel()
        timer.start()
    }

    private fun updateLight() {
        val vessel = checkNotNull(vessel)
        val container = container
        // The body is always tinted by depth. The light child is optional and is only shown, with
        // its own tint, at night.
        setDistanceColorTransform((container.getChildByName("dob") as DisplayObjectContainer).getChildByName("body_mc"), vessel.worldZ, "snow")
        val light = container.getChildByNameOrNull("light_mc") ?: return

        val on = context.isNight
        light.isVisible = on
        if (!on) return

        setDistanceColorTransform(light, vessel.worldZ, "light")
    }

    override fun doAttach() {
        timer.changeEvent.add(timerListener)
        scheduleHorn()
        context.ticker.tickEvent.add(tickListener)
    }

    override fun doAttachDob() {
        val part = requireParent() as MotorVesselsPart
        // This relies on Sea.doAttach having filled channelSprites. index picks the same channel
        // that launch reads from Sea.channels.
        val container = part.sea.channelSprites[index]
        val dob = buildDobForKey("MotorVessel")
        dob.name = "dob"
        val vessel = Boat(dob)
        container.addChild(vessel)
        vessel.scale = 10.5f
        vessel.projector = part.sea.parallax
        createdDob = vessel

        this.dob = vessel
        this.vessel = vessel
    }

    override fun doDetach() {
        context.ticker.tickEvent.remove(tickListener)
        motion?.cancel()
        motion = null
        timer.changeEvent.remove(timerListener)
        timer.stop()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }

    override fun doSpecialEvent(kind: String): Boolean {
        if (kind == "seasideMotorVesselHorn") {
            playHorn()
            return true
        }

        return false
    }

    fun launch(start: Boolean = false) {
        val scale = vectorScale
        val channel = Sea.channels[index]
        val worldZ = RandomUtils.randomBetween(channel.minZ, channel.maxZ)

        val vessel = checkNotNull(vessel)
        vessel.worldZ = worldZ
        vessel.reflectZ()
        vessel.speed = randomSpeed() * scale
        updateLight()
        // A start launch drops the vessel anywhere inside the channel. Otherwise it is placed half
        // its width outside the channel: before minX when vx is positive, past maxX when not.
        vessel.setScreenX(if (start) RandomUtils.randomBetween(channel.minX, channel.maxX) * scale else
            if (vessel.vx > 0f) channel.minX * scale - vessel.width / 2 else channel.maxX * scale + vessel.width / 2)
        vessel.worldY = Sea.seaY * scale

        motion = ScrollAction(vessel)
        val motion = motion!!
        motion.startX = channel.minX * scale
        motion.endX = channel.maxX * scale
        motion.onFinishCallback = finishListener
        motion.isPlay = isPlay
        motion.start()
        vessel.isVisible = true
    }

    override fun doPlay(play: Boolean) {
        scheduleHorn()
        if (motion == null) return
        motion!!.isPlay = play
    }
}
