package rs.lib.mp.pixi

import app.texture2.BitmapTexture
import app.render.MpData

object AtlasFactory {
    /**
     * Wraps BitmapTexture creation so callers pass the manager, size, count, format and sampling
     * mode without building the texture themselves.
     */
    fun newAtlas(manager: TextureManager, width: Int, height: Int, sowElsCount: Int, format: Int, samplingMode: Int): Texture {
        return BitmapTexture(
            manager, width, height,
            sowElsCount,
            format,
            samplingMode
        )
    }

    fun newAtlasFromData(manager: TextureManager, width: Int, height: Int, sowElsCount: Int, mpData: MpData, samplingMode: Int): Texture {
        return BitmapTexture(
            manager, width, height,
            sowElsCount,
            mpData,
            samplingMode
        )
    }
}
