/*
 * Tappable ground part holding one or two bench seats that men reserve, occupy and release.
 * reserveSeat picks a free seat and places it across screenXRange. enter runs a ManBenchScript for
 * the seat's man, and releaseSeat clears the seat again. Each reserved man is watched for disposal
 * so that his seat is freed, and dispose releases every reserved seat. isGoodCondition is the
 * weather and temperature check that the sitting script uses to decide whether to stay.
 */
package yo.lib.gl.town.bench

import app.render.Vector2
import app.core2.logError
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

open class BenchPart(desc: String, distance: Float, seatCount: Int) : TappableGroundPart(desc, distance) {

    var goodWeatherOnly = true
    /**
     * Lowest feels-like temperature still counted as good weather when goodWeatherOnly is set.
     */
    var goodTemperature = -15f
    var seatPopulateMaxChance = .5f

    /**
     * Horizontal screen span for seat x positions; it must be set before any seat is reserved.
     */
    lateinit var screenXRange: Vector2
    @JvmField
    var seatScreenY: Float = 0f
    @JvmField
    var z: Float = 0f

    @JvmField
    var exitHandler: ExitHandler? = null

    /**
     * Frees the seat of a disposed man; a disposed man with no seat here throws.
     */
    private val onManDisposed: EventListener<Actor2dEvent> = object : EventListener<Actor2dEvent> {
        override fun onEvent(e: Actor2dEvent) {
            val man = e.actor as Man
            val seat = findSeatForMan(man) ?: throw IllegalStateException("seat not found for man")
            releaseSeat(seat)
        }
    }

    val seats = ArrayList<BenchSeat>(seatCount)

    init {
        for (i in 0..seatCount-1) {
            seats.add(i, BenchSeat(this))
        }
    }

    val seatCount: Int
        get() = seats.size

    private fun findReservedSeatCount(): Int {
        val count = seats.size
        var result = 0
        for (i in 0..count-1) {
            val seat = seats[i]
            if (seat.isReserved()) result++
        }
        return result
    }

    private fun findSeatForMan(man: Man): BenchSeat? {
        val count = seats.size
        for (i in 0..count-1) {
            val seat = seats[i]
            if (seat.man === man) return seat
        }
        return null
    }

    private fun isGoodWeather(): Boolean {
        val weather = context.weather()
        val temperature = weather.feelsLikeTemperature.safeValue
        val condition = weather.sky.precipitation
        // Rain or hail, or a feels-like temperature below goodTemperature (default -15), makes the
        // weather bad.
        return !condition.isRain() && !condition.isHail && temperature >= goodTemperature
    }

    override fun doDispose() {
        val count = seats.size
        for (i in 0..count-1) {
            val seat = seats[i]
            // Releasing detaches the disposal listener from each reserved man before the list is
            // cleared.
            if (seat.isReserved()) {
                releaseSeat(seat)
            }
        }
        seats.clear()
    }

    fun enter(seat: BenchSeat) {
        val script = ManBenchScript(this, seat)
        // The seat must already be reserved, since its man runs the script.
        checkNotNull(seat.man).runScript(script)
    }

    fun haveVacantSeat(): Boolean {
        val used = findReservedSeatCount()
        return seats.size != used;
    }

    fun isGoodCondition() = !isEmpty() && (!goodWeatherOnly || isGoodWeather())

    fun releaseSeat(seat: BenchSeat) {
        // Requires a reserved seat; clears occupied and the man together.
        checkNotNull(seat.man).onDisposed.remove(onManDisposed)
        seat.occupied = false
        seat.man = null
    }

    fun reserveSeat(man: Man): BenchSeat? {
        // Only one- or two-seat layouts are handled; any other count is logged and refused.
        if (seats.size == 1) {
            return reserveSeatForIndex(man, 0)
        }
        if (seats.size != 2) {
            logError("Unexpected seat count, value=${seats.size}")
            return null
        }
        if (findReservedSeatCount() == 0) {
            val index = if (Math.random() < 0.5) 0 else 1
            return reserveSeatForIndex(man, index)
        }
        // With one seat taken the other is chosen; if both are taken, index 1 is tried and
        // reserveSeatForIndex returns null.
        val index = if (seats.get(0).isReserved()) 1 else 0
        return reserveSeatForIndex(man, index)
    }

    fun reserveSeatForIndex(man: Man, i: Int): BenchSeat? {
        val seat = seats[i]
        if (seat.isReserved()) return null
        seat.man = man
        man.onDisposed.add(onManDisposed)
        // Seat x is set at reservation: a single seat sits at the range centre, and two seats sit
        // at its start and end.
        if (seats.size == 1) {
            seat.x = screenXRange.center()
        }
        if (seats.size == 2) {
            if (i == 0) {
                seat.x = screenXRange.start()
            } else {
                seat.x = screenXRange.end()
            }
        }
        return seat
    }

    interface ExitHandler {
        fun onExit(seat: BenchSeat, man: Man)
    }
}
