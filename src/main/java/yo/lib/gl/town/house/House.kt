/*
 * Keeps a house's list of Room objects and passes play state, attach and detach, the hour and
 * lighting changes on to each of them. Rooms add themselves through addRoom when constructed, and
 * addRoom gives a late room the house's current play state. attach must run before updateLight,
 * because mc is lateinit and updateLight reads its "body" child. updateLight stores luminance
 * before it updates the rooms, because RoomLight.update reads house.luminance.
 */
package yo.lib.gl.town.house

import app.time.FrameTicker
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView

open class House(val landscapePart: LandscapePart) {
    @JvmField
    var distance = 0f
    var isAttached:Boolean = false
        private set

    /**
     * Cached so that setPlay can skip repeated values and addRoom can give new rooms the current
     * state.
     */
    private var isPlay = false
    var name: String? = null
    lateinit var mc: DisplayObjectContainer
        private set
    var snowMc: DisplayObject? = null
        private set

    private fun disposeRooms() {
        for (room in rooms) room.dispose()
    }

    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)

    var actorScale = 1f


    var luminance = 1f
        private set

    fun addRoom(room: Room) {
        room.setPlay(this.isPlay)
        rooms.add(room)
    }


    fun attach(mc: DisplayObjectContainer) {
        this.isAttached = true
        this.mc = mc
        // Stays null when the container has no "snow" child; SimpleHousePart checks for null
        // before tinting it.
        this.snowMc = mc.getChildByNameOrNull("snow")
        for (room in rooms) room.attach()
    }

    fun detach() {
        this.isAttached = false
        for (room in rooms) room.detach()
    }

    fun setPlay(isPlay: Boolean) {
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        for (room in rooms) {
            room.setPlay(isPlay)
        }
    }

    /**
     * Only the hour changes here; each light is re-evaluated with the luminance left by the last
     * updateLight.
     */
    fun setRealHour(hour: Float) {
        for (room in rooms) {
            val light = room.light
            light.time = hour
            light.update()
        }
    }

    fun updateLight(ct: FloatArray, airCt: FloatArray, luminance:Float) {
        mc.getChildByName("body").setColorTransform(ct)
        // Must be set before the loop, because each room's light update reads this value to decide
        // whether it is dark.
        this.luminance = luminance
        for (room in rooms) {
            room.updateLight(ct, airCt)
        }
    }

    fun dispose() {
        disposeRooms()
    }

    val landscapeView: LandscapeView get() = landscapePart.view

    val ticker: FrameTicker get() = landscapePart.context.ticker
}
