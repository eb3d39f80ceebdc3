/*
 * Animates a display object as a door swinging around a vertical edge by squeezing its horizontal
 * scale as an angle moves between minAngle and maxAngle. open and close set a target angle and
 * start a timer. Each timer tick steps the current angle toward that target, and every step
 * redraws through update, which rebuilds the object's custom transform. The object's position and
 * size are recorded when it is selected, and they are restored on the previous object when another
 * one is set.
 */
package yo.lib.gl.town.house

import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.Point3

class SlidingDoor(myDob: DisplayObject? = null) {

	var minAngle: Float = 0f
		set(value) {
			if (field == value) return
			field = value
			update()
		}

	var maxAngle: Float = 180f
		set(value) {
			if (field == value) return
			field = value
			update()
		}

	var pivotAxis: Int = LEFT
		set(value) {
			if (field == value) return
			field = value
			update()
		}

	/**
	 * Measured in degrees per second. If the timer's delay is the 33 ms passed below, each tick
	 * moves 540 * 33 / 1000 = 17.82 degrees, so a full 0 to 180 swing takes 11 ticks.
	 */
	private var mySpeedAnglePerSecond = 180f * 3f
	private val mySize = Point3()
	private val myTimer: DelayTimer
	private var myAngle: Float = 0f
	private var myTargetAngle: Float = 0f
	private lateinit var myLocation: Point3
	private val tick = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			this@SlidingDoor.tick()
		}
	}
	private lateinit var myDob: DisplayObject

	init {
		if (myDob != null) selectDob(myDob)
		myTimer = DelayTimer(33)
		myTimer.changeEvent.add(tick)
	}

	/**
	 * Any angle above minAngle counts as open, including one that is still mid-swing.
	 */
	val isOpen: Boolean
		get() = myAngle > minAngle

	private fun selectDob(myDob: DisplayObject) {
		if (this::myDob.isInitialized) {
			val oldDob = this.myDob
			if (oldDob === myDob) return

			// Restore the previous dob's location and size
			oldDob.x = myLocation.x
			oldDob.y = myLocation.y
			DisplayUtil.setWidthOf(oldDob, mySize.x)
			DisplayUtil.setHeightOf(oldDob, mySize.y)
		}
		this.myDob = myDob

		// update later rewrites this matrix in place, and the checkNotNull there relies on it
		// being assigned here.
		myDob.customTransform = MatrixUtils.createIdentity3()

		myLocation = Point3(myDob.x, myDob.y)

		// The width lands in x and the height in y. update uses the width as the hinge offset for
		// RIGHT.
		DisplayUtil.measureBounds(myDob, mySize)
	}

	private fun update() {
		// Without a selected object there is nothing to redraw, so the angle setters and tick are
		// harmless before setDob.
		if (!this::myDob.isInitialized) return
		val dob = myDob

		val matrix = checkNotNull(dob.customTransform)
		if (pivotAxis == LEFT) {
			MatrixUtils.setIdentity(matrix)
			MatrixUtils.translate(matrix, 0f, 0f)
			// The horizontal scale follows the angle linearly: 0 gives 1 (flat), 90 gives 0
			// (edge-on), and 180 gives -1 (mirrored, fully swung).
			MatrixUtils.scale(matrix, -(myAngle - 90f) / 90f, 1f)
			MatrixUtils.translate(matrix, myLocation.x - dob.pivotX, myLocation.y - dob.pivotY)
		} else if (pivotAxis == RIGHT) {
			MatrixUtils.setIdentity(matrix)
			// Shifting by -width before scaling and adding the width back afterwards makes the
			// squeeze happen about the right edge instead of the left.
			MatrixUtils.translate(matrix, -mySize.x, 0f)
			MatrixUtils.scale(matrix, -(myAngle - 90f) / 90f, 1f)
			MatrixUtils.translate(matrix, myLocation.x + mySize.x - dob.pivotX, myLocation.y - dob.pivotY)
		}

		dob.customTransformUpdated()
	}

	fun close() {
		val myAngle = myAngle

		val minAngle = minAngle
		// The door is already at or past the closed angle, so no animation is started.
		if (myAngle <= minAngle) {
			return
		}

		myTargetAngle = minAngle
		myTimer.start()
	}

	fun dispose() {
		myTimer.changeEvent.remove(tick)
		myTimer.stop()
	}

	fun open() {
		val myAngle = myAngle

		val maxAngle = maxAngle
		if (myAngle >= maxAngle) {
			return
		}

		myTargetAngle = maxAngle
		myTimer.start()
	}

	fun setDob(value: DisplayObject) {
		if (this::myDob.isInitialized && myDob === value) return
		selectDob(value)
		update()
	}

	fun setPlay(value: Boolean) {
		// Pauses or resumes the animation without changing the target angle.
		myTimer.setRunning(value)
	}

	fun tick() {
		// The step assumes ticks are exactly one timer delay apart; it does not measure elapsed
		// time.
		var step = mySpeedAnglePerSecond * myTimer.delay / 1000f

		val myTargetAngle = myTargetAngle
		val myAngle = myAngle
		if (myTargetAngle > myAngle) {
			val stepAngle = myAngle + step
			this.myAngle = stepAngle
			// On overshoot the angle is clamped to the target and the timer stops, so the last
			// step can be shorter.
			if (this.myAngle > myTargetAngle) {
				myTimer.stop()
				this.myAngle = this.myTargetAngle
			}
		} else if (myTargetAngle < myAngle) {
			val stepAngle = myAngle - step
			this.myAngle = stepAngle
			if (this.myAngle < myTargetAngle) {
				myTimer.stop()
				this.myAngle = this.myTargetAngle
			}
		} else {
			// The door is already at its target, so the timer is stopped instead of firing with
			// nothing to do.
			myTimer.stop()
		}

		update()
	}

	companion object {
		const val RIGHT = 2
		const val LEFT = 1
	}
}
