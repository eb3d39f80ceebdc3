package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex

/**
 * A bench by a street, that passers-by may choose to sit on.
 */
class StreetBenchPart(
    @JvmField val welriVex: WelriVex,
    @JvmField val street: Street,
    name: String,
    distance: Float,
    seatCount: Int
) : BenchPart(name, distance, seatCount) {

    /**
     * Reserves a free seat for the man and gives the place where he sits down, or null when the
     * bench is full.
     */
    fun randomizeEntranceLocation(man: Man): BenchLocation? {
        if (!haveVacantSeat()) return null
        val seat = reserveSeat(man) ?: return null
        return BenchLocation(street, seat)
    }
}
