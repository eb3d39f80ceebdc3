/*
 * Sets up a house part with smoke, four classic living rooms and one hand-built room that holds
 * window w5 and the door. The wake time comes from a range whose bounds are both 6. The sleep time
 * comes from 19 to 19.5, which needs no wrapping past midnight.
 */
package landscape.firstline

import app.render.Vector2
import random.RandomUtils
import rs.lib.mp.pixi.Point3
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class FirstLineHouse5(path: String, scale: Float): SimpleHousePart(path, scale) {
	lateinit var door: Door

	init {
		HouseSmokePart.add(this, 105f, 10f, 225f)
	}

	override fun doAddRooms() {
		val rf = house.roomFactory
		rf.livingClassic("w1")
		rf.livingClassic("w2")
		rf.livingClassic("w3")
		rf.livingClassic("w4")
		// Unlike the factory rooms, this room takes its wake and sleep hours from the companion
		// ranges.
		val defaultRoom = Room(house, 2)
		defaultRoom.wakeTime = RandomUtils.randomInRange(wakeTimePoint)
		defaultRoom.sleepTime = RandomUtils.randomInRange(sleepTimePoint)
		defaultRoom.addChild(SimpleWindow(defaultRoom, "w5"))
		val door = Door(defaultRoom)
		door.openSoundName = "door_open-01"
		door.closeSoundName = "door_close-01"
		door.enterScreenPoint = Point3(908f * vectorScale, 1153f * vectorScale)
		// Swings on axis 1 up to 80, unlike the door of FirstLineHouse4, which uses axis 2 and
		// 120.
		door.controller.pivotAxis = 1
		door.controller.maxAngle = 80f
		defaultRoom.addChild(door)
		this.door = door
	}

	companion object {
		private val wakeTimePoint = Vector2(6f, 6f)
		private val sleepTimePoint = Vector2(19f, 19.5f)
	}
}
