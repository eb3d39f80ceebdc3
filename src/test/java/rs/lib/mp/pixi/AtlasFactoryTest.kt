/*
 * Checks that AtlasFactory.newAtlas makes a texture of the asked size whose filter is the asked
 * sampling flag. It uses a TextureManager on a renderer that has no GL surface.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtlasFactoryTest {
    @Test
    fun anEmptyAtlasKeepsTheSamplingModeItIsAskedFor() {
        val manager = TextureManager(TestRenderer())

        val texture = AtlasFactory.newAtlas(manager, 64, 32, 4, GLES20.GL_RGBA, Texture.FLAG_MIPMAPS)

        assertEquals(Texture.FLAG_MIPMAPS, texture.filter)
        assertEquals(64, texture.width)
        assertEquals(32, texture.height)
    }
}
