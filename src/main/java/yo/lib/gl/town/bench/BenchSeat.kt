package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man

/**
 * A seat of a bench: reserved while it has a man, occupied while he sits on it.
 */
class BenchSeat(@JvmField val bench: BenchPart) {
    @JvmField
    var man: Man? = null
    @JvmField
    var occupied = false
    var x = Float.NaN

    fun isReserved(): Boolean = man != null
}
