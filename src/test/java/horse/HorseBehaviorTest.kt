/*
 * Checks that a walk script puts a horse into its walk pose and moves it, and that a stop script
 * clears that pose. atlas() builds a FlatBuffers texture atlas in memory that holds only the
 * left-facing start-walk and stop-walk frames. It registers the atlas texture with a
 * TextureManager, and the horse's source is created from that atlas. Each script is started with
 * runScript, then the main looper's clock is advanced by 500 ms so that the script's queued work
 * runs before the assertions.
 */
package horse

import android.opengl.GLES20
import android.os.Looper
import animal.AnimalSourceFactory
import app.device.MpFbTextureAtlas
import com.google.flatbuffers.FlatBufferBuilder
import horse.behavior.StopBehavior
import horse.behavior.WalkBehavior
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureManager

@RunWith(RobolectricTestRunner::class)
class HorseBehaviorTest {
    /** An animal atlas with a four-frame start-walk clip and a two-frame stop-walk clip, facing left. */
    private fun atlas(): TextureAtlas {
        val b = FlatBufferBuilder(256)
        // Six frame names: start_walk_left/1 to /4, then stop_walk_left/1 and /2.
        val names = (1..4).map { "start_walk_left/$it" } + listOf("stop_walk_left/1", "stop_walk_left/2")
        val regions = names.mapIndexed { i, name ->
            val offsets = listOf(name, "${i * 10}", "0", "10", "10").map { b.createString(it) }
            // Each region table has seven slots; only slots 0 to 4 are filled, in the order of the
            // strings above.
            b.startTable(7)
            offsets.forEachIndexed { k, o -> b.addOffset(k, o, 0) }
            b.endTable()
        }
        val vector = b.createVectorOfTables(regions.toIntArray())
        // The root table has one field, the vector of regions, in slot 0; finish must come before
        // sizedByteArray so that the buffer is complete.
        b.startTable(1)
        b.addOffset(0, vector, 0)
        b.finish(b.endTable())
        val manager = TextureManager(TestRenderer())
        val texture = Texture(manager, GLES20.GL_TEXTURE_2D)
        // As when its pixels have been loaded.
        manager.add(texture)
        return TextureAtlas(texture, MpFbTextureAtlas.parse(b.sizedByteArray()))
    }

    /**
     * idleFor moves the paused main looper's clock forward by 500 ms, running any tasks posted or
     * delayed within that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun walkSetsTheWalkPoseAndMovesTheHorseAndStopClearsIt() {
        val horse = Horse(0, AnimalSourceFactory.createSource(0, atlas()).acquire())
        horse.direction = 1

        val walk = WalkBehavior(horse)
        horse.runScript(walk)
        idle()
        // Finished and not cancelled means the walk script ran to its end.
        assertTrue(walk.isFinished && !walk.isCancelled)
        assertEquals(1, horse.walkState)
        // Direction 1 walks toward smaller worldX.
        assertTrue(horse.worldX < 0f)

        horse.runScript(StopBehavior(horse))
        idle()
        assertEquals(0, horse.walkState)
    }
}
