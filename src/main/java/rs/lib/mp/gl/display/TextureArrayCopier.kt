/*
 * Clones each MovieClip with DisplayUtil.cloneDisplayObject and returns the clones in a new array,
 * in source order.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip

object TextureArrayCopier {
    fun copyTextures(sources: Array<MovieClip>): Array<MovieClip> {
        val textures = ArrayList<MovieClip>()
        sources.forEach {
            textures.add(DisplayUtil.cloneDisplayObject(it) as MovieClip)
        }
        return textures.toTypedArray()
    }

}
