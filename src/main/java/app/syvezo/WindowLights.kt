/*
 * Drives a house's window lights and its child FireSmoke. doStart creates the sleep monitor, a
 * midnight ticker, the switch timer and the smoke. doAttach builds the sleep schedule, subscribes,
 * colors the house body, randomizes the windows and starts the timer. Lights show at night unless
 * the sleep monitor reads "sleep". While they show and the scene plays, the timer reshuffles which
 * windows are lit every one to three minutes.
 */
package app.syvezo

import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import random.RandomSource
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.time.DelayTimer
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import app.time.MidnightTicker
import yo.lib.mp.gl.landscape.core.LandscapePart

class WindowLights(name: String) : LandscapePart(name) {
	private lateinit var switchLightTimer: DelayTimer
	private lateinit var dateChangeMonitor: MidnightTicker
	private lateinit var sleepMonitor: LocalTimeMonitor
	private lateinit var smoke: FireSmoke

	/**
	 * At each date change the schedule is rebuilt, since weekend and weekday hours differ.
	 */
	private val dateChangeListener: EventListener<Any?> = EventListener {
		updateSleepSchedule()
	}

	private val sleepListener: EventListener<LocalTimeEvent> = EventListener {
		updateLights()
	}

	private val lightColor = ColorMatrixUtil.createMatrix()

	/**
	 * Each firing reshuffles the windows, then re-arms the timer with a fresh random delay.
	 */
	private val timerListener = EventListener<Event> {
		updateWindows()
		restartLightTimer()
	}

	private fun restartLightTimer() {
		// The delay is 60 + rand × 120 seconds, truncated to whole seconds, so rand 0.5 gives
		// 120,000 ms.
		switchLightTimer.setDelay((SWITCH_PERIOD_SECS + RandomSource.nextFloat() * 2 * SWITCH_PERIOD_SECS).toLong() * 1000)
		switchLightTimer.cancel()
		// The timer restarts only if the scene is playing and lights_mc is visible.
		updateTimerState()
	}

	private fun updateWindows() {
		val lightsMc = (dob as DisplayObjectContainer).getChildByName("lights_mc") as DisplayObjectContainer
		// Each numbered window is lit with a 50% chance on its own; a missing windowN_mc child
		// throws.
		for (g in 0 until windowGroups.size) {
			val group = windowGroups[g]
			for (i in group) {
				val full = RandomSource.nextFloat() < 0.5f
				lightsMc.getChildByNameOrNull("window" + i + "_mc")!!.isVisible = full
			}
		}
	}

	private fun updateSleepSchedule() {
		val isWeekend = context.day.isWeekend
		val sleepAt: Float
		val getUpAt: Float
		if (isWeekend) {
			// 2am
			sleepAt = 2f
			// 10am
			getUpAt = 10f
		} else {
			// 23h30m
			sleepAt = 23.5f
			// 7am
			getUpAt = 7f
		}
		val list = ArrayList<LocalTimeEvent>()
		list.add(LocalTimeEvent(sleepAt, "sleep"))
		// Only "sleep" is checked elsewhere, so this empty state counts as awake. Weekends sleep
		// from 2 to 10, weekdays from 23.5 to 7.
		list.add(LocalTimeEvent(getUpAt, ""))

		sleepMonitor.setEvents(list)
	}

	override fun doAttach() {
		updateSleepSchedule()
		sleepMonitor.changeEvent.add(sleepListener)
		dateChangeMonitor.changed.add(dateChangeListener)
		update()
		updateWindows()
		restartLightTimer()
	}

	private fun updateTimerState() {
		val lightsMc = (dob) as DisplayObjectContainer
		var v = isPlay
		val mc = lightsMc.getChildByNameOrNull("lights_mc")
		// Without a lights_mc child, the play state alone decides whether the timer runs.
		if (mc != null) {
			v = isPlay && mc.isVisible
		}
		if (v) {
			switchLightTimer.start()
		} else {
			switchLightTimer.stop()
		}
	}

	/**
	 * Shows the window lights at night unless the sleep monitor is in the "sleep" state.
	 */
	private fun updateLights() {
		val night = context.isNight
		var visible = false
		val lightsMc = (dob as DisplayObjectContainer).getChildByName("lights_mc") as DisplayObjectContainer
		if (night) {
			visible = sleepMonitor.getCurrentState() != "sleep"
		}
		if (visible != lightsMc.isVisible) {
			lightsMc.isVisible = visible
		}
		// Hidden lights stop the timer and skip recoloring.
		if (!visible) {
			switchLightTimer.stop()
			return
		}
		updateTimerState()
		// Each light child gets the fixed tint, multiplied by the 700 "light" transform in
		// lightColor.
		context.fillColorTransform(lightColor, 700f, "light")
		val n: Int = lightsMc.children.size
		for (i in 0 until n) {
			val child: DisplayObject = lightsMc.getChildAt(i)
			val matrix = child.requestColorTransform()
			ColorMatrixUtil.setColorFromInt(matrix, 0xFFEF7D)
			ColorMatrixUtil.multiplyMatrices(matrix, lightColor, matrix)
			child.applyColorTransform()
		}
	}

	private fun updateLight() {
		val lightSource = 700f
		val surface = GroundType.getSurfaceType(context)
		setDistanceColorTransform(DisplayUtil.requireBitmapByPath(container, "body_mc"), lightSource, surface)
		// The window lights are re-checked here, because a light change can also switch between
		// day and night.
		updateLights()
	}

	private fun update() {
		updateLight()
	}

	companion object {
		private val windowGroups = arrayOf(
			intArrayOf(1),
			intArrayOf(2),
			intArrayOf(6),
			intArrayOf(3, 4, 5)
		)

		private const val SWITCH_PERIOD_SECS = 1 * 60
	}

	override fun doDetach() {
		sleepMonitor.changeEvent.remove(sleepListener)
		switchLightTimer.stop()
		dateChangeMonitor.changed.remove(dateChangeListener)
	}

	override fun doDispose() {
		// Monitors exist only after doStart, so an unstarted part disposes nothing.
		if (!isStarted) return
		sleepMonitor.dispose()
		dateChangeMonitor.dispose()
		switchLightTimer.changeEvent.remove(timerListener)
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.fullUpdate) {
			// On a full update the windows are reshuffled before everything is relit.
			updateWindows()
			update()
		} else {
			if (delta.lightChanged) {
				updateLight()
			}
		}
	}

	override fun doStart() {
		val moment = context.moment
		sleepMonitor = LocalTimeMonitor(moment)
		dateChangeMonitor = MidnightTicker(moment)

		// The starting delay is replaced by restartLightTimer before the timer first runs.
		switchLightTimer = DelayTimer(1000, 1).also {
			it.changeEvent.add(timerListener)
		}

		smoke = FireSmoke().also {
			// The smoke is added as a child part, so it follows its own attach and play lifecycle.
			add(it)
		}
	}

	/**
	 * A play change only starts or stops the switch timer.
	 */
	override fun doPlay(play: Boolean) = updateTimerState()
}
