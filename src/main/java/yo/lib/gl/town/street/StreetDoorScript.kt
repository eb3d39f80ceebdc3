package yo.lib.gl.town.street

import yo.lib.gl.town.man.DoorScript
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

/**
 * The man goes in or comes out through the door of [location]; the way is set on [doorScript]
 * before the start.
 */
class StreetDoorScript(location: StreetDoorLocation, man: Man) : ManScript(man) {
    @JvmField
    val doorScript = DoorScript(man, location)

    override fun doStart() {
        doorScript.onFinishSignal.addListener { if (isRunning) finish() }
        runSubScript(doorScript)
    }
}
