package wind

import app.time.DelayTimer
import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * Gusty wind around a base speed: while active, every tick moves the wind towards a target that
 * is drawn anew within the gust range (times the spread, in percent of the base) and changed tells
 * the new value.
 */
class WindGenerator {
    /** A range of gust sizes, in m/s. */
    class Range(@JvmField val min: Float, @JvmField val max: Float)

    val changed = EventSignal<Any>()
    var wind = 0f
        private set
    var isActive = false
        private set
    private var base = 0f
    private var gustSpeed = 1f
    private var gustRange = Range(0f, 0f)
    private var spread = 0f
    private var target = 0f
    private val timer = DelayTimer(TICK_MS.toLong())
    private val onTick: (Event) -> Unit = { tick() }

    init {
        timer.changeEvent.addFunction(onTick)
    }

    fun setWind(value: Float) {
        base = value
        if (!isActive) {
            wind = value
            changed.dispatch(this)
        }
    }

    fun setGustSpeed(value: Float) {
        gustSpeed = value
    }

    fun setGustRange(value: Range) {
        gustRange = value
    }

    fun setSpread(percent: Float) {
        spread = percent
    }

    fun setActive(value: Boolean) {
        if (isActive == value) return
        isActive = value
        if (value) target = wind
        timer.setRunning(value)
    }

    private fun tick() {
        if (kotlin.math.abs(wind - target) < 0.01f) {
            val gust = RandomUtils.randomFloat(gustRange.min, gustRange.max) * (1 + spread / 100f)
            target = base + if (RandomUtils.randomFloat(0f, 1f) < 0.5f) -gust else gust
        }
        val step = gustSpeed * TICK_MS / 1000f
        wind = if (wind < target) minOf(target, wind + step) else maxOf(target, wind - step)
        changed.dispatch(this)
    }

    fun dispose() {
        setActive(false)
        timer.changeEvent.removeFunction(onTick)
    }

    companion object {
        private const val TICK_MS = 50
    }
}
