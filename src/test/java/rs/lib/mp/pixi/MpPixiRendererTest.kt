/*
 * Checks the order in which MpPixiRenderer.renderFrame runs queued pre-render work, the stage draw
 * and queued post-render work. It uses a renderer subclass that logs each draw from onReset.
 */
package rs.lib.mp.pixi

import android.os.Looper
import app.core2.AppContext
import app.thread.GlThreadController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class MpPixiRendererTest {
    /** A renderer that draws its frames on the test thread and notes each drawn stage. */
    private class FrameRenderer(private val log: ArrayList<String>) : MpPixiRenderer("frames") {
        override val isDrawNeeded: Boolean = false

        init {
            // The GlThreadController is made on the test thread; after each test,
            // restoreMainThread registers the event loop for the main looper's thread again.
            threadController = GlThreadController(null)
            renderBatch = BatchRenderer(this)
            stage = PixiStage(this)
        }

        override fun onReset() {
            log.add("draw")
        }

        override fun createSpriteBatch(): SpriteBatch = SpriteBatch(this)
    }

    /** The main thread's controller is the event loop again for the tests that follow. */
    @After
    fun restoreMainThread() {
        ThreadRegistry.register(ThreadManager.getEventLoop(), Looper.getMainLooper().thread)
    }

    @Test
    fun preRenderWorkRunsBeforeTheStageIsDrawnAndPostRenderWorkAfter() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val log = ArrayList<String>()
        val renderer = FrameRenderer(log)
        renderer.addPreRenderTask { log.add("pre") }
        renderer.addPostRenderTask { log.add("post") }

        renderer.renderFrame()
        renderer.renderFrame()

        // The pre task added before the first frame is not run in that frame; it runs before the
        // second draw, while the post task runs right after the first draw. Over the two frames
        // each task appears once.
        assertEquals(listOf("draw", "post", "pre", "draw"), log)
    }
}
