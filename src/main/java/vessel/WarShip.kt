package vessel

import app.ocean.OceanLifePart

/**
 * A warship or submarine of the ocean: heavy, it keeps a straight course without bobbing, and its
 * lights follow the night.
 */
class WarShip(oceanLife: OceanLifePart, symbolName: String, info: VesselBase.Companion.VesselInfo) :
    VesselBase(oceanLife, symbolName, info) {

    override fun updateLight() {
        super.updateLight()
        (content as? rs.lib.mp.pixi.DisplayObjectContainer)?.getChildByNameOrNull("light")?.isVisible = context.isNight
    }
}
