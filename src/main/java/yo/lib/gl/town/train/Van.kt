package yo.lib.gl.town.train

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A car of a train (a locomotive, a carriage, a goods van): it rides in the train's container,
 * [attachX] long, and faces the way the train goes.
 */
open class Van(@JvmField val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : Vehicle(landscapeView, dob) {
    /**
     * Length of the van, where the next one is coupled.
     */
    @JvmField
    var attachX = 0f

    init {
        // It lies in its train's container, which the train projects.
        projector = null
    }

    /**
     * Called when the van is coupled to its train.
     */
    open fun attached() {
        directionChange()
    }

    /**
     * Called when the train turns. The train's container mirrors its vans with it, so a van keeps
     * its art's way; mirroring it too laid the vans out backwards, each about its coupling point.
     */
    open fun directionChange() {
    }

    open fun randomise() {}
}
