/*
 * Sets up a house part with five classic living rooms from the factory and two hand-built rooms.
 * Each hand-built room draws its own wake and sleep hours from the shared companion ranges. The
 * second room holds window w7 and the door, which is stored in the door field; unlike
 * FirstLineHouse4 and FirstLineHouse5, no smoke is added.
 */
package landscape.firstline

import app.render.Vector2
import random.RandomUtils
import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class FirstLineHouse6(path: String, scale: Float): SimpleHousePart(path, scale) {
	lateinit var door: Door

	override fun doAddRooms() {
		val rf = house.roomFactory
		rf.livingClassic("w1")
		rf.livingClassic("w2")
		rf.livingClassic("w3")
		rf.livingClassic("w4")
		rf.livingClassic("w5")
		val first = Room(house, 2)
		first.wakeTime = RandomUtils.randomInRange(wakeTimePoint)
		first.sleepTime = RandomUtils.randomInRange(sleepTimePoint)
		first.addChild(SimpleWindow(first, "w6"))

		// Its hours are drawn separately, so the two rooms can wake and sleep at different times
		// within the same ranges.
		val second = Room(house, 2)
		second.wakeTime = RandomUtils.randomInRange(wakeTimePoint)
		second.sleepTime = RandomUtils.randomInRange(sleepTimePoint)
		second.addChild(SimpleWindow(second, "w7"))
		val door = Door(second)
		door.openSoundName = "door_open-01"
		door.closeSoundName = "door_close-03"
		door.enterScreenPoint = Point3(1064f * vectorScale, 1143f * vectorScale)
		// maxAngle is left at the controller's default.
		door.controller.pivotAxis = 2
		second.addChild(door)
		this.door = door
	}

	companion object {
		/**
		 * Works out to 9.75 to about 10.167, that is, from 9:45 to 10:10.
		 */
		private val wakeTimePoint = Vector2(10 - 0.25f, 10 + 1 / 6f)
		private val sleepTimePoint = Vector2(21f, 21.5f)
	}
}
