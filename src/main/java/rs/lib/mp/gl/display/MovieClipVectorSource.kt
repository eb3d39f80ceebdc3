/*
 * Shares one array of MovieClips between users through a use counter. The first acquire gets the
 * original array, and later ones, while the counter is above zero, get clones. release decrements
 * the counter; dispose disposes the original clips, zeroes the counter and makes acquire throw.
 */
package rs.lib.mp.gl.display

import app.core2.logError
import rs.lib.mp.pixi.MovieClip

class MovieClipVectorSource(original: Array<MovieClip>) {
    private var disposed = false
    private var myCounter = 0
    private var textures: Array<MovieClip>

    init {
        textures = original
    }

    fun interface MovieClipVectorSourceListener {
        fun onSourceDisposed(source: MovieClipVectorSource?)
    }

    fun dispose() {
        myCounter = 0
        val textures = textures
        val N = textures.size
        for (i in 0 until N) {
            val tex = textures[i]
            if (!tex.isDisposed) {
                tex.dispose()
            }
        }
        disposed = true
    }

    fun release() {
        if (myCounter == 0) {
            logError("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        myCounter -= 1
    }

    fun acquire(): Array<MovieClip> {
        myCounter += 1
        if (disposed) throw RuntimeException("disposed")

        val texture: Array<MovieClip> = textures
        // Example: acquire, acquire, release, release, acquire returns the original, then a copy,
        // then the original again.
        return if (myCounter == 1) texture else TextureArrayCopier.copyTextures(texture)
    }
}
