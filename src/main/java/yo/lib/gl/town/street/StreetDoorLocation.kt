package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man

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
     * Without a spawn handler the man simply comes out of the door.
     */
    override fun spawn(man: Man) {
        if (spawnHandler != null) {
            super.spawn(man)
            return
        }
        man.selectStreetLocation(this)
    }

    /** A man whose route ends here walks up to the door and goes in. */
    override fun createEnterScript(man: Man): Script = StreetDoorScript(this, man).also { it.doorScript.direction = 3 }
}
