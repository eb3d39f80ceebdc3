/*
 * Tests the thread controllers. checkThread throws when called off the controller's thread, and
 * post hands work over to that thread. Scheduled work can be cancelled, and scheduling it again
 * replaces the copy that is waiting. The main event loop runs its queue when the Robolectric
 * looper idles; the GL controller, built on its own thread, runs fired work when runPending is
 * called.
 */
package rs.lib.mp.thread

import android.os.Looper
import app.thread.GlThreadController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ThreadControllerTest {
    @Test
    fun checkThreadFailsOffItsThreadAndPostRunsOnIt() {
        val loop = ThreadManager.getEventLoop()
        loop.checkThread()
        assertSame(loop, ThreadManager.getCurrentController())

        var failure: Throwable? = null
        var ranOn: Thread? = null
        val other = Thread {
            try {
                loop.checkThread()
            } catch (e: IllegalStateException) {
                failure = e
            }
            // Posting from another thread is allowed; the block runs later, on the main looper's
            // thread.
            loop.post { ranOn = Thread.currentThread() }
        }
        other.start()
        other.join()
        assertTrue(failure is IllegalStateException)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun delayedWorkCanBeRemoved() {
        val loop = ThreadManager.getEventLoop()
        val runs = ArrayList<String>()
        val kept = { runs.add("kept"); Unit }
        val dropped = { runs.add("dropped"); Unit }
        loop.schedule(kept, 100)
        loop.schedule(dropped, 100)
        // cancel(dropped) leaves kept scheduled, so only kept runs once the 100 ms delay has
        // passed.
        loop.cancel(dropped)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(listOf("kept"), runs)
    }

    @Test
    fun aTaskPostedAgainReplacesItsWaitingCopyAndCancelReachesIt() {
        // The main looper's controller, and the GL thread's, which hands fired work to its next frame
        var gl: GlThreadController? = null
        thread { gl = GlThreadController(null) }.join()
        for (loop in listOf(ThreadManager.getEventLoop(), gl!!)) {
            var runs = 0
            val tick = { runs++; Unit }
            // Advances the main looper by 150 ms, past the 100 ms delay, then runs whatever the GL
            // controller has pending.
            val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); gl!!.runPending() }
            loop.schedule(tick, 100)
            // The same function scheduled twice keeps one waiting copy, so runs reaches 1, not 2.
            loop.schedule(tick, 100)
            idle()
            assertEquals(1, runs)
            loop.schedule(tick, 100)
            loop.schedule(tick, 100)
            // The cancel removes the one waiting copy, so runs stays at 1.
            loop.cancel(tick)
            idle()
            assertEquals(1, runs)
        }
        gl!!.dispose()
    }
}
