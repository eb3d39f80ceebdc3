/*
 * Keeps runway cars moving across the landscape. On attach it places one or two cars at random
 * points along the width, then starts a delay timer whose listener adds a car at a screen edge and
 * rearms the timer with a new random delay of 10 to 20 seconds. Pausing stops the timer and
 * resuming rearms it. Detaching stops the timer, unregisters the listener and removes all
 * children.
 */
package landscape

import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import landscape.LandscapeContextDelta
import app.time.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.random.Random

class CarsPart(name: String, type: String) : LandscapePart(name, type) {
    private val spawnTimer = DelayTimer(1000, 1)
    private val tickListener = EventListener<Event> {
        // Detaching removes this listener, so a call after detach means the timer fired out of
        // order.
        if (!isAttached) throw IllegalStateException("CarsPart is not attached")
        createCar()
        scheduleNextSpawn()
    }

    override fun doAttach() {
        spawnCars()
        scheduleNextSpawn()
        spawnTimer.changeEvent.add(tickListener)
    }

    override fun doDetach() {
        spawnTimer.stop()
        spawnTimer.changeEvent.remove(tickListener)
        removeAll()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.sizeChanged) {
            update()
        } else if (delta.lightChanged) {
            updateLight()
        }
    }

    private fun spawnCars() {
        // floor(random * 2) is 0 or 1, so the count is 1 or 2 cars.
        repeat(1 + Math.floor(Math.random() * 2).toInt()) {
            createCarAtEdge()
        }
    }

    private fun createCar(): RunwayCarPart {
        val vectorScale = this.vectorScale
        return RunwayCarPart().also {
            add(it)
            val actor = it.actor
            actor.vx = randomSpeed() * vectorScale
            // The car starts half its width past the left edge. With a 50% chance it is moved half
            // its width past the right edge instead, with its speed negated and its image flipped.
            actor.worldX = -actor.width / 2f
            actor.worldY = 5f * vectorScale
            if (Math.random() < 0.5) {
                actor.worldX = landscape.getWidth() + actor.width / 2f
                actor.vx = -actor.vx
                actor.flipX = true
            }
            it.startScript()
        }
    }

    private fun createCarAtEdge(): RunwayCarPart {
        val vectorScale = this.vectorScale
        return RunwayCarPart().also {
            add(it)
            val actor = it.actor
            actor.vx = randomSpeed() * vectorScale
            // Picks a random x from -w/2 up to just under landscapeWidth + w/2. For example, with
            // width 800 and car width 40, floor(rand * 840) - 20 gives -20..819.
            actor.worldX = -actor.width / 2f + Math.floor(Random.nextDouble() * (landscape.getWidth() + actor.width).toDouble()).toFloat()
            actor.worldY = 5f * vectorScale
            if (Math.random() < 0.5) {
                actor.vx = -actor.vx
                actor.flipX = true
            }
            it.startScript()
        }
    }

    override fun doPlay(play: Boolean) {
        if (!play) {
            spawnTimer.stop()
            return
        }
        scheduleNextSpawn()
    }

    private fun scheduleNextSpawn() {
        val delay = RandomUtils.randomRange(10000f, 20000f).toLong()
        spawnTimer.setDelay(delay)
        // Cancelling first restarts any pending countdown with the new delay.
        spawnTimer.cancel()
        spawnTimer.start()
    }

    /**
     * Gives 20 to 70 before vectorScale is applied.
     */
    private fun randomSpeed() = (20f + 50f * Math.random()).toFloat()

    /**
     * RunwayCarPart calls this when its scroll script finishes normally.
     */
    fun removeCar(p: RunwayCarPart) {
        p.dispose()
    }

    private fun update() {
        updateLight()
    }

    private fun updateLight() {}
}
