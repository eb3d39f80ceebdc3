package rs.lib.mp.task

import android.os.Looper
import app.core2.getTaskScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadAwareObject
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class CoroutineTaskThreadTest {
    private class Counter : ThreadAwareObject() {
        var value = 0
            set(v) {
                assertThread()
                field = v
            }
    }

    /**
     * What a background run builds (such as the landscape manifests the model load reads) may be
     * set up by the run, and belongs to the task's thread once the run is over.
     */
    @Test
    fun objectsBuiltInABackgroundRunBelongToTheTasksThreadAfterIt() {
        val built = AtomicReference<Counter>()
        val task = object : CoroutineTask(getTaskScheduler()) {
            override fun doRun() {
                val counter = Counter()
                counter.value = 1
                built.set(counter)
            }
        }
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isSuccess())
        val counter = built.get()
        counter.value = 2
        assertEquals(2, counter.value)

        // Once the run is over, another thread may not change it.
        val failure = AtomicReference<Throwable>()
        val other = Thread { try { counter.value = 3 } catch (e: IllegalStateException) { failure.set(e) } }
        other.start()
        other.join()
        assertTrue(failure.get() != null)
    }
}
