package yo.lib.gl.town.car

import rs.lib.mp.gl.actor.Actor2dScript

/**
 * A behaviour script of a car; myCar is let go when the script ends.
 */
open class CarScript(car: Car) : Actor2dScript(car) {
    @JvmField
    protected var myCar: Car? = car
}
