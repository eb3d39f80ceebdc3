package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript

/**
 * A house door on [street]; a car bringing a man to it stops on [carStreet].
 */
class StreetDoorLocation(welriVex: WelriVex, door: Door?, id: String, street: Street?, carStreet: CarStreet?) :
    DoorLocation(welriVex, door, id) {
    init {
        road = street
        this.carStreet = carStreet
    }

    /**
     * Without a spawn handler the man comes out of the door and walks a route from it.
     */
    override fun spawn(man: Man) {
        if (spawnHandler != null) {
            super.spawn(man)
            return
        }
        val menController = man.welriVex.menController
        man.runScript(ManRouteScript(man, menController.router.buildRoute(this, menController.randomiseRouteFinish(man, this))))
    }

    /** A man whose route starts here comes out of the door and walks to the route's next depth. */
    override fun createExitScript(man: Man, progress: Float): Script = StreetDoorScript(this, man).also {
        it.doorScript.direction = 4
        it.doorScript.z2 = progress
    }

    /** A man whose route ends here walks up to the door and goes in. */
    override fun createEnterScript(man: Man): Script = StreetDoorScript(this, man).also { it.doorScript.direction = 3 }
}
