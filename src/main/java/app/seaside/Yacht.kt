/*
 * Moves one yacht across a sea channel. doAttachDob wraps the built sprite in a Boat inside the
 * sea's channel container and registers a ticker listener. launch places it at a random depth and
 * starts a ScrollAction, and each tick advances that action. Each yacht's speed comes from the
 * parent YachtsPart, which removes a yacht when its scroll finishes uncancelled.
 */
package app.seaside

import landscape.LandscapeContextDelta
import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ScrollAction
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class Yacht(val index: Int) : LandscapePart() {
    lateinit var boat: Boat
        private set
    private var motion: ScrollAction? = null

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val elapsedMs = context.ticker.deltaTime
            // Only launch sets motion, so launch must run before the first tick reaches here.
            motion!!.tick(elapsedMs)
        }
    }

    private val finishListener = object : Script.Listener {
        override fun onEvent(s: Script) {
            // A finish after doDetach has cancelled the motion is ignored, so only a scroll that
            // runs to its end removes the yacht.
            if (motion!!.isCancelled) return
            (this@Yacht.parent as YachtsPart).removeYacht(this@Yacht)
        }
    }

    private fun updateSpeed() {
        val scale = vectorScale
        // The speed is the parent's current value times vectorScale, so every yacht under one
        // YachtsPart is set to the same rate.
        boat.speed = (parent as YachtsPart).speed * scale
    }

    private fun update() {
        updateSpeed()
        updateLight()
    }

    private fun updateLight() {
        setDistanceColorTransform(requireDob(), boat.worldZ, "snow")
    }

    fun launch(start: Boolean = false) {
        val scale = vectorScale
        val channel = Sea.channels[index]
        val worldZ = RandomUtils.randomBetween(channel.minZ, channel.maxZ)

        boat.worldZ = worldZ
        boat.reflectZ()
        updateSpeed()
        updateLight()
        // A start launch picks any x in the channel. Otherwise the yacht starts at minX when vx is
        // positive and at maxX when not.
        val screenX = if (start) RandomUtils.randomBetween(channel.minX, channel.maxX) else {
            if (boat.vx > 0f) channel.minX else channel.maxX
        }
        boat.setScreenX(screenX * scale)
        boat.worldY = Sea.seaY * scale
        motion = ScrollAction(boat)
        val motion = motion!!
        motion.startX = channel.minX * scale
        motion.endX = channel.maxX * scale
        motion.onFinishCallback = finishListener
        motion.isPlay = isPlay
        motion.start()
    }

    override fun doAttachDob() {
        val part = requireParent() as YachtsPart
        val container = part.sea.channelSprites[index]
        val dob = buildDobForKeyOrNull("Yaht")
        boat = Boat(dob as TextureSprite)
        container.addChild(boat)
        // With vectorScale 1 this gives a scale of 2.
        boat.scale = vectorScale * 4 / 2
        boat.projector = part.sea.parallax
        createdDob = boat

        this.dob = boat
        context.ticker.tickEvent.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.tickEvent.remove(tickListener)
        motion?.cancel()
        motion = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A weather change refreshes both speed and tint, while a light-only change just re-tints.
        if (delta.all || delta.weather) update()
        else if (delta.light) updateLight()
    }

    override fun doPlay(play: Boolean) {
        if (motion == null) return
        motion!!.isPlay = play
    }
}
