/*
 * Builds the third house. doAddRooms creates rooms w1 to w3 and hangs a door with maxAngle 90 and
 * pivotAxis 1 on the empty room w3. doInit adds two interactive tappable ground parts, cock and
 * scissors. Their tap listeners, held in fields, forward each tap to the trainsPart of the
 * enclosing StreetLandscape.
 */
package app.welrivex

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class HouseThreePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    lateinit var door: Door

    private val cockTapListener = EventListener<DisplayEvent> { _ ->
        onCockTap()
    }
    private val scissorsTapListener = EventListener<DisplayEvent> { _ ->
        onScissorsTap()
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingEmpty("w1")
        roomFactory.livingClassic("w2")
        var living = roomFactory.livingEmpty("w3")
        door = Door(living)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-03"
        door.enterScreenPoint = Point3(383 * vectorScale, 1154 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 90f
        door.controller.pivotAxis = 1
        living.addChild(door)
    }

    override fun doInit() {
        super.doInit()

        val cock = TappableGroundPart("cock", distance)
        cock.interactive = true
        val cockSize = 100 * vectorScale
        // The hit rect is centered on the part's origin. With vectorScale 1 it spans -50 to 50 on
        // both axes.
        cock.hitRect = Rectangle(-cockSize / 2f, -cockSize / 2f, cockSize, cockSize)
        cock.onTap.add(cockTapListener)

        add(cock)

        val scissors = TappableGroundPart("scissors", distance)
        scissors.interactive = true
        // Reuses cockSize, so the scissors hit rect matches the cock's.
        scissors.hitRect = Rectangle(-cockSize / 2f, -cockSize / 2f, cockSize, cockSize)
        scissors.onTap.add(scissorsTapListener)

        add(scissors)
    }

    /**
     * The cast throws ClassCastException if the landscape is not a StreetLandscape.
     */
    private fun onCockTap() {
        (landscape as StreetLandscape).trainsPart.onCockTap()
    }

    private fun onScissorsTap() {
        (landscape as StreetLandscape).trainsPart.onScissorsTap()
    }
}
