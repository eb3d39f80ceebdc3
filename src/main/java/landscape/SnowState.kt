package landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * Whether snow lies on the ground of a landscape: the snow depth of the weather, or, while the
 * depth is unknown, a winter season. onChange tells when that changes with the weather or day.
 */
class SnowState(private val context: LandscapeContext) {
    val onChange = EventSignal<Any?>()
    private var snow = compute()

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            if (!(delta.all || delta.weather || delta.day || delta.season)) return
            val value = compute()
            if (value == snow) return
            snow = value
            onChange.dispatch(this@SnowState)
        }
    }

    init {
        context.deltaSignal.add(contextListener)
    }

    fun haveSnow(): Boolean = snow

    private fun compute(): Boolean {
        val level = context.weather.sky.precipitation.snow.level
        return if (level.isNaN()) context.getDay().seasonId == "winter" else level > 0
    }

    fun dispose() {
        context.deltaSignal.remove(contextListener)
    }
}
