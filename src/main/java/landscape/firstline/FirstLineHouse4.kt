/*
 * Sets up a house part with chimney smoke, and its rooms. doAddRooms makes attic and living rooms
 * from the house's room factory. It then builds one room by hand, whose wake and sleep hours are
 * drawn from the companion ranges and which holds three windows and the door. The door is kept in
 * the door field.
 */
package landscape.firstline

import app.render.Vector2
import random.RandomUtils
import rs.lib.mp.pixi.Point3
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.ClassicWindowBox
import yo.lib.gl.town.house.window.SimpleWindow

class FirstLineHouse4(path: String, scale: Float): SimpleHousePart(path, scale) {
	lateinit var door: Door

	init {
		HouseSmokePart.add(this, 71f, 14f, 225f)
	}

	override fun doAddRooms() {
		val rf = house.roomFactory
		val attic1 = rf.atticClassic("w1")
		val attic2 = rf.atticClassic("w2")
		val attic3 = rf.atticClassic("w3")
		val m = rf.livingEmpty("w4")
		val defaultRoom = rf.livingClassic()
		rf.addSimpleWindow(defaultRoom, "w5")
		val w6 = rf.addSimpleWindow(defaultRoom, "w6")
		// Gives window w6 a classic window box.
		val box6 = ClassicWindowBox(w6)
		val west1 = rf.livingClassic("w7")
		val west2 = rf.livingClassic("w8")
		val west = Room(house, 2)
		west.wakeTime = RandomUtils.randomInRange(wakeTimePoint)
		west.sleepTime = RandomUtils.randomInRange(sleepTimePoint) % 24
		west.addChild(SimpleWindow(west, "w9"))
		west.addChild(SimpleWindow(west, "w10"))
		west.addChild(SimpleWindow(west, "w11"))
		// The door field is lateinit and set only here, so reading it before doAddRooms has run
		// throws UninitializedPropertyAccessException.
		val door = Door(west)
		door.openSoundName = "door_open-01"
		door.closeSoundName = "door_close-01"
		// Coordinates are given unscaled and multiplied by vectorScale, so 813 becomes 813 *
		// vectorScale.
		door.enterScreenPoint = Point3(813f * vectorScale, 1147f * vectorScale)
		door.controller.maxAngle = 120f
		door.controller.pivotAxis = 2
		west.addChild(door)
		this.door = door
	}

	companion object {
		private val wakeTimePoint = Vector2(10.5f, 11f)
		/**
		 * Unlike the other houses, this range runs past midnight, from 23:00 to 01:00; the drawn
		 * time wraps via % 24, so 24.5 becomes 0.5.
		 */
		private val sleepTimePoint = Vector2(23f, 25f)
	}
}
