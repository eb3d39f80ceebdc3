/*
 * A LandscapePart that owns one House, builds its rooms through doAddRooms in doInit, and drives
 * their lights from the landscape context. reflectDay gives each room a random darkness threshold
 * and, by room type, sleep and wake hours, at most once per calendar day as tracked by
 * lastRandomisedDay. reflectTime pushes the local real hour to every light. updateLight computes
 * colour transforms for this part's distance, tints the awning, neon, body and snow, and passes
 * the daylight luminance to the house. doLandscapeContextChange runs all three for a full change
 * and otherwise only the ones the delta flags.
 */
package yo.lib.gl.town.house

import app.render.Vector2
import app.core2.logError
import app.time.DateTimeUtil
import random.RandomUtils
import astro.riseset.RiseSetCalculator
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContext
import landscape.LandscapeContextDelta

open class SimpleHousePart(path: String?, distance:Float) : LandscapePart(path) {
    private var currentHumanDark: RiseSetCalculator? = null
    protected lateinit var house: House
    /**
     * Reset to 0 on attach and on a location switch so that the next reflectDay rolls the values
     * again.
     */
    private var lastRandomisedDay = 0L

    /**
     * Reused buffers, refilled on every updateLight; room children keep references to them, so the
     * contents they hold change on the next update.
     */
    private val tempCt = ColorMatrixUtil.create()
    private val tempAirCt = ColorMatrixUtil.create()

    init {
        this.distance = distance
    }

    companion object {
        const val LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f
        /**
         * The upper bound passes 24 and is wrapped by % 24, so a draw of 24.5 becomes 0.5, half an
         * hour after midnight.
         */
        private val LIVING_SLEEP_RANGE = Vector2(20f, 25f)
        private val LIVING_WAKE_RANGE = Vector2(6f, 10f)
    }

    private fun randomiseRoomDark(room: Room) {
        val light = room.light
        // Math.random() is in [0,1), so the threshold falls in (0.4, 0.7]; e.g. 0.5 gives 0.55.
        val luminance = 0.7f - Math.random() * 0.3
        light.luminanceDark = luminance.toFloat()
    }

    private fun reflectDay() {
        val date = context.day.date
        // Rolls only when the day has changed since the last roll.
        if (DateTimeUtil.daysBetween(lastRandomisedDay, date) == 0L) return
        this.lastRandomisedDay = date
        this.currentHumanDark = context.day.sunHumanDarkTime
        for (room in house.rooms) {
            when (room.type) {
                Room.TYPE_LIVING -> updateLivingRoomDarkAndSleep(room)
                Room.TYPE_SHOP -> updateShopRoomDarkAndSleep(room)
                else -> {
                    // TYPE_DEFAULT rooms also end up here and keep their current light settings.
                    logError("Unexpected room type: " + room.type)
                }
            }
        }
    }

    private fun reflectTime() {
        val hour = context.moment.localRealHour
        house.setRealHour(hour)
    }

    /**
     * The order matters: reflectTime re-evaluates lights with the old house luminance, and
     * updateLight then stores the new luminance and re-evaluates them again.
     */
    private fun totalUpdate() {
        reflectDay()
        reflectTime()
        updateLight()
    }

    private fun updateLight() {
        val context = this.context
        context.updateColorTransform(tempCt, this.distance)
        context.updateColorTransform(tempAirCt, this.distance, "light")
        val isNight = context.isNight()
        val luminance = context.daylight
        val awning = container.getChildByNameOrNull("awning")
        if (awning != null) {
            // The cast assumes the awning is a container; it receives the same body transform and
            // no pointer interaction.
            awning as DisplayObjectContainer
            awning.isInteractive = false
            awning.setColorTransform(tempCt)
        }
        val neon = container.getChildByNameOrNull("neon")
        if (neon != null) updateNeonLight(neon, tempCt, tempAirCt, isNight)
        house.updateLight(tempCt, tempAirCt, luminance)
        var snowMc = house.snowMc
        if (snowMc != null) {
            // Snow gets its own "snow" variant of the transform for this distance.
            val snowCt = snowMc.requestColorTransform()
            context.updateColorTransform(snowCt, distance, "snow")
            snowMc.applyColorTransform()
        }
        doUpdateLight(tempCt, tempAirCt, isNight)
    }

    private fun updateLivingRoomDarkAndSleep(room: Room) {
        this.randomiseRoomDark(room)
        doRandomiseWakeSleep(room)
    }

    private fun updateShopRoomDarkAndSleep(room: Room) {
        val light = room.light
        this.randomiseRoomDark(room)
        light.timeWake = room.wakeTime
        light.timeSleep = room.sleepTime
    }

    protected open fun doRandomiseWakeSleep(room: Room) {
        val light = room.light
        // E.g. a wake draw of 7.2 stays 7.2, and a sleep draw of 24.7 becomes 0.7.
        light.timeWake = RandomUtils.randomFloat(LIVING_WAKE_RANGE) % 24
        light.timeSleep = RandomUtils.randomFloat(LIVING_SLEEP_RANGE) % 24
        // About 5% of living rooms ignore the sleep window for the day.
        light.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE
    }

    /**
     * A container with children has its "day" and "night" children toggled and tinted. Any other
     * neon gets ct by day or airCt by night copied into its own transform, and checkNotNull throws
     * if the chosen array is null.
     */
    protected fun updateNeonLight(neon: DisplayObject, ct: FloatArray?, airCt: FloatArray?, isNight: Boolean) {
        when (neon) {
            is DisplayObjectContainer -> {
                // if container holds explicitly day and night state, then the right state switched and light source applied
                if (neon.children.isNotEmpty()) {
                    val dayMc = neon.getChildByName("day")
                    dayMc.isVisible = !isNight
                    if (dayMc.isVisible) dayMc.setColorTransform(ct)
                    val nightMc = neon.getChildByName("night")
                    nightMc.isVisible = isNight
                    if (nightMc.isVisible) nightMc.setColorTransform(airCt)
                    return
                }
            }
        }
        val neonCt = neon.requestColorTransform()
        ColorMatrixUtil.copyMatrix(checkNotNull(if (isNight) airCt else ct), neonCt)
        neon.applyColorTransform()
    }

    private fun addRooms() {
        doAddRooms()
    }

    protected open fun doAddRooms(): Unit {}

    override fun doAttach() {
        house.name = container.name
        house.distance = this.distance
        // Must come before totalUpdate, because the house's updateLight needs mc.
        house.attach(container)
        house.setPlay(this.isPlay)
        this.lastRandomisedDay = 0L // re-randomise
        totalUpdate()
    }

    override fun doDetach() {
        house.detach()
    }

    override fun doDispose() {
        house.dispose()
    }

    override fun doInit() {
        // Created before doAddRooms, so the rooms that subclasses build register on this house.
        house = House(this)
        addRooms()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A full change re-runs everything; otherwise only the flagged parts update, and a day
        // change alone leaves the lights to be re-evaluated by the next time or light update.
        if (delta.all) {
            // re-randomize day estimate for new location
            if (delta.momentModelDelta?.location?.switched ?: false) lastRandomisedDay = 0L
            totalUpdate()
            return
        }
        if (delta.day) reflectDay()
        if (delta.momentModelDelta?.moment ?: false) {
            reflectTime()
        }
        if (delta.light) updateLight()
    }

    override fun doPlay(play: Boolean) {
        house.setPlay(play)
    }

    protected open fun doUpdateLight(ct: FloatArray, airCt: FloatArray, isNight:Boolean) {}
}
