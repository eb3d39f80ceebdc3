package rs.lib.mp.thread

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        loop.cancel(dropped)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(listOf("kept"), runs)
    }
}
