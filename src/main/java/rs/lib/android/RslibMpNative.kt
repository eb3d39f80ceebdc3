package rs.lib.android

import app.core2.logInfo
import rs.lib.mp.pixi.PixiDebug

/**
 * Hooks that the multiplatform side is told of. Texture loads are only logged here, while
 * texture debugging is on.
 */
object RslibMpNative {
    fun onTextureLoad(path: String?, textureId: Int, width: Int, height: Int) {
        if (PixiDebug.enabled) logInfo("texture loaded, path=$path, id=$textureId, size=${width}x$height")
    }
}
