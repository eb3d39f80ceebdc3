package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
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

    init {
        // A man getting up walks a route from his seat, as a man leaving a wait area does.
        exitHandler = object : ExitHandler {
            override fun onExit(seat: BenchSeat, man: Man) {
                val start = BenchLocation(street, seat)
                val menController = welriVex.menController
                man.runScript(ManRouteScript(man, menController.router.buildRoute(start, menController.randomiseRouteFinish(man, start))))
            }
        }
    }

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
