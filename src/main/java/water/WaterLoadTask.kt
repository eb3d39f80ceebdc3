package water

import rs.lib.mp.task.Task

/**
 * Starts loading what the water layer draws with beside its shaders: the ripple normal map and
 * the frames of the geometric waves, from the landscapes' shared water folder. The layer keeps
 * the loads and draws with stand-in data until they are done. getLayer() gives the layer once the
 * task ended with success, else null.
 */
class WaterLoadTask(private val layer: WaterLayer) : Task() {
    init {
        name = "WaterLoadTask"
    }

    override fun doStart() {
        layer.loadTexture(WaterLayer.TextureKind.RIPPLE, "$SHARE_PATH/ripple")
        layer.loadGeoWavesAnimationData("$SHARE_PATH/geo_waves")
        done()
    }

    fun getLayer(): WaterLayer? = if (isSuccess && !isCancelled) layer else null

    companion object {
        const val SHARE_PATH = "landscape/share/water"
    }
}
