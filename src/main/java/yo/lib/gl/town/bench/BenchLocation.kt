/*
 * Gate location for one bench seat. It takes x from the seat and z from the bench, and both
 * selecting it and its enter script make the bench run the sitting script for the seat's man.
 */
package yo.lib.gl.town.bench

import app.core2.Callback2
import rs.lib.mp.script.CallbackScript
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street

class BenchLocation(road: Street?, var seat: BenchSeat) : GateLocation() {

    init {
        this.road = road
        x = seat.x
        z = seat.bench.z
    }

    override fun selected(man: Man) {
        // Skips re-entering when this man already occupies the seat; enter requires seat.man to be
        // set.
        if (seat.man === man && seat.occupied) return
        seat.bench.enter(seat)
    }

    override fun createEnterScript(man: Man): Script {
        return CallbackScript(object : Callback2 {
            override fun run() {
                seat.bench.enter(seat)
            }

        })
    }
}
