package yo.lib.gl.town.cafe

import app.render.Vector2
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.street.WelriVex

/**
 * The street cafe: its tables and chairs, open from [OPEN_HOUR] to [CLOSE_HOUR] local time;
 * onOpenChange tells when it opens or closes.
 */
class Cafe(private val welriVex: WelriVex) {
    @JvmField
    var name: String? = null
    @JvmField
    var room: Room? = null
    @JvmField
    val onOpenChange = EventSignal<Event>()
    /**
     * How long a guest stays, in ms.
     */
    @JvmField
    val stayRange = Vector2(30000f, 120000f)
    private val chairs = ArrayList<CafeChairLocation>()
    private val tables = ArrayList<CafeTable>()
    private var isAttached = false
    private var wasOpen = false

    private val onContextChange = EventListener<DeltaEvent> { e ->
        val delta = e?.value as? LandscapeContextDelta
        if (delta == null || delta.all || delta.timeChanged) updateOpen()
    }

    val chairCount: Int get() = chairs.size

    val isOpen: Boolean
        get() {
            val hour = welriVex.context.moment.localRealHour
            return hour >= OPEN_HOUR && hour < CLOSE_HOUR
        }

    val isGoodWeather: Boolean
        get() {
            val weather = welriVex.context.weather
            val precipitation = weather.sky.precipitation
            val t = weather.feelsLikeTemperature.safeValue
            return !precipitation.isRain() && !precipitation.isHail && (t.isNaN() || t >= MIN_TEMPERATURE)
        }

    /**
     * The first two chairs of the first table that has two; the first two people sit together.
     */
    val chairPair: Array<CafeChairLocation>
        get() {
            val table = tables.firstOrNull { it.chairs.size >= 2 }
            if (table != null) return arrayOf(table.chairs[0], table.chairs[1])
            return arrayOf(chairs[0], chairs[1])
        }

    fun addChair(chair: CafeChairLocation) {
        chairs.add(chair)
    }

    fun addTable(table: CafeTable) {
        tables.add(table)
    }

    /**
     * A random chair; with [vacantOnly] only one that nobody has taken, or null when all are.
     */
    fun randomiseChair(vacantOnly: Boolean): CafeChairLocation? {
        val list = if (vacantOnly) chairs.filter { !it.isBusy() && it.man == null } else chairs
        if (list.isEmpty()) return null
        return list[(Math.random() * list.size).toInt()]
    }

    /**
     * The share of chairs expected to be taken now: none while closed, more in the evening.
     */
    fun findCurrentExpectedDensity(): Float {
        if (!isOpen) return 0f
        val hour = welriVex.context.moment.localRealHour
        return if (hour >= 18) 0.8f else if (hour >= 12) 0.6f else 0.4f
    }

    fun attach() {
        if (isAttached) return
        isAttached = true
        wasOpen = isOpen
        welriVex.context.onChange.addListener(onContextChange)
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        welriVex.context.onChange.removeListener(onContextChange)
    }

    fun dispose() {
        detach()
        chairs.clear()
        tables.clear()
    }

    private fun updateOpen() {
        val open = isOpen
        if (open == wasOpen) return
        wasOpen = open
        onOpenChange.dispatch(null)
    }

    private companion object {
        const val OPEN_HOUR = 8f
        const val CLOSE_HOUR = 23f
        const val MIN_TEMPERATURE = 5f
    }
}
