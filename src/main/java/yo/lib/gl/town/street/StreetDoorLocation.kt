package yo.lib.gl.town.street

import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.Door

/**
 * A house door on [street]; a car bringing a man to it stops on [carStreet].
 */
class StreetDoorLocation(welriVex: WelriVex, door: Door?, id: String, street: Street?, carStreet: CarStreet?) :
    DoorLocation(welriVex, door, id) {
    init {
        road = street
        this.carStreet = carStreet
    }
}
