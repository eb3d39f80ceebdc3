/*
 * Sets up a house part with two classic living rooms and one hand-built room with window w3; it
 * has no door and no smoke.
 */
package landscape.firstline

import app.render.Vector2
import random.RandomUtils
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class FirstLineHouse7(path: String, scale: Float): SimpleHousePart(path, scale) {

	override fun doAddRooms() {
		val rf = house.roomFactory
		rf.livingClassic("w1")
		rf.livingClassic("w2")

		val first = Room(house, 2)
		first.wakeTime = RandomUtils.randomInRange(wakeTimePoint)
		first.sleepTime = RandomUtils.randomInRange(sleepTimePoint)
		first.addChild(SimpleWindow(first, "w3"))
	}

	companion object {
		private val wakeTimePoint = Vector2(7f, 7f)
		/**
		 * Sleep is drawn from 1 to 1.5, after midnight and before the wake hour of 7. It is given
		 * directly within 0 to 24 rather than wrapped with % 24 as in FirstLineHouse4.
		 */
		private val sleepTimePoint = Vector2(1f, 1.5f)
	}
}
