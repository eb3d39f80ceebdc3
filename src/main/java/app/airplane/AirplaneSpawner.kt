/*
 * Spawns airplanes on a repeating random timer and tracks the live ones so they can be disposed.
 * doInit builds the DelayScript and doAttach starts the first countdown. Each finished countdown
 * spawns a plane and schedules the next one. doDetach cancels the countdown and disposes the
 * tracked planes. spawnAirplane builds each AirplaneActor from sprite assets, randomizes its
 * height, depth, tilt and side, and listens for its disposal to drop it from the list.
 */
package app.airplane

import app.render.Vector2
import app.core2.logError
import random.RandomSource
import app.texture.AssetHub
import random.RandomUtils
import collections.lastIndexOfItem
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.DelayScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI

class AirplaneSpawner : LandscapePart() {
    private var lastPlane: AirplaneActor? = null
    /**
     * lateinit, so doInit must run before doAttach, doDetach or doDispose use it.
     */
    private lateinit var delayScript: DelayScript
    @JvmField
    var heightRange = Vector2(500f, 850f)
    @JvmField
    var distanceRange = Vector2(400f, 2500f)
    @JvmField
    var visibleRange = 1000f
    @JvmField
    var identityScale = .5f
    @JvmField
    var planeColor = 0xC0AC89

    /**
     * Planes still alive; planeDisposedListener removes each one when it is disposed.
     */
    private val planes = ArrayList<AirplaneActor>()

    /**
     * In milliseconds: 5000 to 480000, which is eight minutes.
     */
    private var delayRange = defaultDelayRange

    private val delayFinishedListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent) {
            // Does nothing if the delay was cancelled, so a cancelled countdown spawns no plane.
            if (delayScript.isCancelled) return // canceled
            spawnAirplane()
            scheduleNextSpawn()
        }
    }

    private val planeDisposedListener = object : EventListener<Actor2dEvent> {
        override fun onEvent(e: Actor2dEvent) {
            val plane = e.actor as LandscapeActor
            // Removing the listener first means each plane is handled at most once.
            plane.onDisposed.remove(this)
            //check if we have it
            val index: Int = lastIndexOfItem(planes, plane)
            // lastIndexOfItem gives −1 when the plane is not tracked; this is logged and nothing
            // is removed.
            if (index == -1) {
                logError("plane not found")
                return
            }
            planes.removeAt(index)
        }
    }

    override fun doDetach() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        for (i in 0 until planes.size) {
            val plane = planes[planes.size-1]
            plane.dispose()
        }
    }

    override fun doInit() {
        val ticker = context.ticker
        // scheduleNextSpawn replaces this 1000 ms delay with a random one before each start.
        delayScript = DelayScript(1000L)
        delayScript.setTicker(ticker)
        delayScript.onFinishSignal.add(delayFinishedListener)
        delayScript.setPlay(true)
    }

    override fun doSpecialEvent(actionName: String): Boolean {
        // The action "spawnAirplane" spawns a plane at once and returns true as handled; any other
        // name returns false.
        if (actionName == "spawnAirplane") {
            spawnAirplane()
            return true
        }
        return false
    }

    fun spawnAirplane() {
        // Height is drawn from heightRange, 500 to 850 by default, then scaled by vectorScale.
        val outerSpaceHeight = RandomUtils.randomInRange(heightRange) * vectorScale
        val assets = AssetHub.instance.resources
        val spriteTree = assets.aircraftsTask.spriteTree
            ?: throw IllegalStateException("Required value was null.")
        val mc = spriteTree.createByKey("AirplaneMc") as DisplayObjectContainer
        val plane = AirplaneActor(view, mc)
        plane.color = planeColor
        plane.visibleRange = visibleRange
        plane.identityScale = identityScale
        plane.distance = RandomUtils.randomInRange(distanceRange)
        // Depth sets the size: with identityScale 0.5 and visibleRange 1000, scale is 1.25 at
        // distance 400 and 0.2 at distance 2500.
        plane.scale = (plane.visibleRange / plane.distance * plane.identityScale)
        plane.autoSizeAndHitArea()
        // Every plane gets the same base speed; AirplaneActor scales its movement by depth itself.
        plane.speed = 0.07f * vectorScale
        plane.targetSpeed = plane.speed
        plane.zoomTarget = (7.5 * PI / 180.0).toFloat()
        plane.rotation = 0.0f
        val r = RandomSource.random
        // 30% of planes get a tilt of up to 5° either way.
        if (r.nextDouble() < .3) {
            plane.rotation = (RandomUtils.randomBetween(-5f, +5f) * PI / 180.0).toFloat()
        }
        plane.direction = if (r.nextDouble() < .5) 1 else 2
        // Direction 2 flies right, so it starts half its width left of 0. Direction 1 starts half
        // its width past landWidth and flies left.
        plane.worldX = if (plane.direction == 2) {
            -plane.width / 2
        } else {
            view.landWidth + plane.width / 2
        }

        plane.worldY = outerSpaceHeight
        landscape.addChildAtDistance(container, plane, plane.distance)

        lastPlane = plane

        plane.onDisposed.add(planeDisposedListener)
        planes.add(plane)
    }

    private fun scheduleNextSpawn() {
        // Cancelling first lets this be called while a countdown runs; the countdown then restarts
        // with a new random delay.
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        val timeout = RandomUtils.randomLong(delayRange)
        delayScript.setDelay(timeout)
        delayScript.start()
    }

    override fun doAttach() {
        scheduleNextSpawn()
    }

    override fun doDispose() {
        delayScript.onFinishSignal.remove(delayFinishedListener)
    }

    companion object {
        private val defaultDelayRange = Vector2(5000f, 1000f * 60 * 8)
    }
}
