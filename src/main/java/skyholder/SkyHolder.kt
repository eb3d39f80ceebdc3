package skyholder

import app.sky.SkyModel
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The part of a landscape view that owns its sky model, made when the part is initialised. */
class SkyHolder : LandscapePart() {
    lateinit var model: SkyModel
        private set

    override fun doInit() {
        model = SkyModel(context)
    }

    override fun doDispose() {
        if (this::model.isInitialized) model.dispose()
    }
}
