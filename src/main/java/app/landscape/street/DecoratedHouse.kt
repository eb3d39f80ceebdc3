/*
 * Builds a street house part with a garland, one room holding two windows and a door, and a
 * ladybug that turns a little on every ticker frame. On attach and on every landscape context
 * change, context.day.isNotableDate(2) decides whether a heart symbol is placed beside the ladybug
 * and the ladybug is hidden. Detaching stops the rotation and removes the heart.
 */
package app.landscape.street

import garland.Garland
import app.render.Vector2
import kotlin.math.PI
import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import util.randomInRange
import yo.lib.gl.effects.valentine.ValentineHeart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class DecoratedHouse(path: String, distance: Float): SimpleHousePart(path, distance) {
    /**
     * Radians per second, so one full turn of 2π takes 720 seconds.
     */
    private val ladybugSpeed = (PI / 360).toFloat()
    lateinit var door: Door
    private lateinit var ladybug: DisplayObject
    /**
     * Created on first need and reused afterwards; it counts as shown only while its container has
     * a parent.
     */
    private var valentineHeart: ValentineHeart? = null

    init {
        val garland = Garland("garland")
        garland.distance = 245f
        garland.start = 2000
        garland.end = 0.1f
        garland.speed = 0.5f
        garland.setMode(1)
        add(garland)
    }

    override fun doAddRooms() {
        // Wake and sleep hours are drawn from the companion ranges, so each house instance gets
        // its own schedule.
        val room = Room(house, 2).apply {
            wakeTime = randomInRange(wakeTimeRange)
            sleepTime = randomInRange(sleepTimeRange)
            addChild(SimpleWindow(this, "w1"))
            addChild(SimpleWindow(this, "w2"))
        }
        door = Door(room)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        val enterShift = Point3(496 * vectorScale, 1119 * vectorScale)
        door.enterScreenPoint = enterShift
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 1
        room.addChild(door)
    }

    override fun doUpdateLight(neonColor: FloatArray, neonColor2: FloatArray, night: Boolean) {
        updateNeonLight(ladybug, neonColor, neonColor2, night)
    }

    private val ladybugRotator = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Milliseconds are turned into seconds to match ladybugSpeed; a 16 ms frame adds about
            // 0.00014 rad.
            val dt = context.ticker.deltaMs / 1000f
            val dr = ladybugSpeed * dt
            ladybug.rotation += dr
        }
    }

    override fun doAttach() {
        // Looked up first because the tick listener and refreshHeartState both read this lateinit
        // field.
        ladybug = container.getChildByName("ladybug")
        super.doAttach()
        context.ticker.onTick.add(ladybugRotator)
        refreshHeartState()
    }

    override fun doDetach() {
        context.ticker.onTick.remove(ladybugRotator)
        // Removing the heart here lets a later attach add it again through refreshHeartState.
        setHeartVisible(false)
        super.doDetach()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        refreshHeartState()
    }

    private fun refreshHeartState() {
        val isValentine = context.day.isNotableDate(2)
        setHeartVisible(isValentine)
        ladybug.isVisible = !isValentine
    }

    private fun setHeartVisible(visible: Boolean) {
        val valentineHeart = valentineHeart
        // Returns early when the heart is already in the requested state, so repeated context
        // changes never attach it twice.
        if ((valentineHeart?.container?.parent != null) == visible) return
        if (visible) {
            val valentineHeart = valentineHeart ?: ValentineHeart(context, distance).also {
                this.valentineHeart = it
            }
            // Each showing builds a fresh symbol container from the asset key and attaches it to
            // the reused heart object.
            valentineHeart.attach(buildDobForKey("ValentineHeartSymbol") as DisplayObjectContainer)
            valentineHeart.container.x = ladybug.x + 2 * vectorScale
            valentineHeart.container.y = ladybug.y + 8 * vectorScale
            valentineHeart.container.scaleX = 0.75f
            valentineHeart.container.scaleY = 0.75f
            container.addChild(valentineHeart.container)
        } else {
            // Nothing to remove if the heart was never created.
            val valentineHeart = valentineHeart ?: return
            valentineHeart.container.parent?.removeChild(valentineHeart.container)
            valentineHeart.detach()
        }
    }

    companion object {
        private val wakeTimeRange = Vector2(8f ,8.1f)
        private val sleepTimeRange = Vector2(21f, 22f)
    }
}
