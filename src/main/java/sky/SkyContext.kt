package sky

import app.sky.SkyModel
import app.texture.AssetHub
import landscape.LandscapeContext
import rs.lib.mp.pixi.TextureAtlas

/**
 * What a sky layer reaches besides the model: the landscape context, the sky atlas (sun, moon and
 * cloud sprites), the light and the phase of the drifting clouds. It keeps no state of its own.
 */
class SkyContext(model: SkyModel) : BaseSky(model) {
    val context: LandscapeContext
        get() = model.landscapeContext

    val skyState: BaseSky
        get() = this

    val light = Light()

    /** The sky atlas of the landscapes' shared textures; throws until it has loaded. */
    fun getAtlas(): TextureAtlas = AssetHub.instance.resources().skyAtlasTask.getAtlas()

    fun getAstro() = astro

    /**
     * Where the drifting clouds stand: the share of the local day gone at the moment (0 to 1), NaN
     * while the moment has no time.
     */
    fun getCloudPhase(): Float {
        val moment = momentModel.moment
        val local = moment.getLocalTime()
        if (local <= 0L) return Float.NaN
        return (local % DAY_MS).toFloat() / DAY_MS
    }

    inner class Light {
        /** The colour of the sun's light on the landscape now. */
        fun getTintColor(): Int = context.lightState.rgb

        fun getAmbientColor(): Int = model.getAmbientColor()
    }

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
