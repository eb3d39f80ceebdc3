package yo.lib.gl.town.cafe

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street

/**
 * A cafe chair: men step to it from the street at (x, z), facing [direction], and sit at the
 * screen point (seatX, seatY). [man] is the man sitting on it.
 */
class CafeChairLocation(
    id: String,
    street: Street,
    x: Float,
    z: Float,
    @JvmField val seatX: Float,
    @JvmField val seatY: Float,
    direction: Int
) : GateLocation() {
    lateinit var cafe: Cafe
    @JvmField
    var table: CafeTable? = null
    @JvmField
    var man: Man? = null

    init {
        this.id = id
        this.road = street
        this.x = x
        this.z = z
        this.direction = direction
    }

    override fun createEnterScript(man: Man): Script = ManCafeEntranceScript(man, this, 3)

    /** A man leaving steps from the chair back onto the street and frees the chair. */
    override fun createExitScript(man: Man, progress: Float): Script = ManCafeEntranceScript(man, this, 4)

    /**
     * A man given this chair sits down on it at once.
     */
    override fun selected(man: Man) {
        setBusy(true)
        man.setScreenX(seatX)
        man.setScreenY(seatY)
        man.runScript(ManCafeScript(man, this))
    }
}
