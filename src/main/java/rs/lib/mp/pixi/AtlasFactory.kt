/*
 * Creates the 2D BitmapTexture that backs an atlas: newAtlas makes an empty texture of the given
 * size and format and applies the sampling mode as its filter, while newAtlasFromData wraps RGBA
 * byte data and sets the size afterwards.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.texture2.BitmapTexture
import app.render.MpData

object AtlasFactory {
    fun newAtlas(manager: TextureManager, width: Int, height: Int, sowElsCount: Int, format: Int, samplingMode: Int): Texture {
        return BitmapTexture(
            manager, GLES20.GL_TEXTURE_2D,
            format, GLES20.GL_UNSIGNED_BYTE,
            width, height
        ).apply { setFilter(samplingMode) }
    }

    fun newAtlasFromData(manager: TextureManager, width: Int, height: Int, sowElsCount: Int, mpData: MpData, samplingMode: Int): Texture {
        return BitmapTexture(
            manager, GLES20.GL_TEXTURE_2D,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
            mpData,
            samplingMode
        ).apply { setSize(width, height) }
    }
}
