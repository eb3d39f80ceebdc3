/*
 * Checks the signals and states of Task and CompositeTask through start, progress, success, error
 * and cancel. StepTask ends only when the test calls done(), errorFinish() or cancel(), and
 * record() logs each signal, so each case compares the log with the final flags. CompositeTask
 * children are followed through the main looper, which the test idles between steps.
 */
package rs.lib.mp.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError

@RunWith(RobolectricTestRunner::class)
class TaskLifecycleTest {
    /**
     * doStart does nothing, so the task keeps running until the test ends it; cancelled counts the
     * doCancel calls.
     */
    private class StepTask : Task() {
        var cancelled = 0
        override fun doStart() {}
        override fun doCancel() {
            cancelled++
        }
    }

    private fun record(task: Task2, events: MutableList<String>) {
        task.onStartSignal.addListener { events.add("start") }
        task.onProgressSignal.addListener { events.add("progress " + (it as TaskEvent).units + "/" + it.totalUnits) }
        task.onErrorSignal.addListener { events.add("error") }
        task.onFinishSignal.addListener { events.add("finish") }
    }

    @Test
    fun startProgressFinish() {
        val task = StepTask()
        val events = ArrayList<String>()
        record(task, events)
        task.start()
        assertTrue(task.isRunning)
        task.progress(1, 4)
        task.done()
        assertEquals(listOf("start", "progress 1/4", "finish"), events)
        assertTrue(task.isSuccess())
        assertFalse(task.isRunning)
    }

    @Test
    fun errorFinishesWithError() {
        val task = StepTask()
        val events = ArrayList<String>()
        record(task, events)
        task.start()
        task.errorFinish(RsError("loadError", "Update error"))
        // The log holds no error entry, so errorFinish is expected to send only the finish signal
        // to these listeners.
        assertEquals(listOf("start", "finish"), events)
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess())
        assertEquals("loadError", task.error?.id)
    }

    @Test
    fun cancelRunsDoCancelAndFinishes() {
        val task = StepTask()
        val events = ArrayList<String>()
        record(task, events)
        task.start()
        task.cancel()
        assertEquals(1, task.cancelled)
        assertTrue(task.isCancelled)
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess())
        assertEquals(listOf("start", "finish"), events)
    }

    @Test
    fun compositeFinishesAfterItsLastChild() {
        val first = StepTask()
        val second = StepTask()
        // One child joins before the start, the other in doInit, as the loaders add theirs.
        val composite = object : CompositeTask() {
            override fun doInit() {
                add(second)
            }
        }
        composite.add(first)
        val events = ArrayList<String>()
        record(composite, events)
        composite.start()
        // Right after start() the composite is unfinished; the children are checked as running
        // only after the looper has idled.
        assertFalse(composite.isFinished)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isRunning && second.isRunning)
        first.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(composite.isFinished)
        second.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(composite.isSuccess())
        assertEquals("finish", events.last())
    }

    @Test
    fun aRemovedQueuedChildIsNotStarted() {
        val first = StepTask()
        val second = StepTask()
        val composite = CompositeTask()
        // Both children are added with "successive", so second is queued behind first instead of
        // starting with it.
        composite.add(first, false, "successive")
        composite.add(second, false, "successive")
        composite.start()
        // Removing second while it waits lets first's finish complete the composite without second
        // ever running.
        composite.remove(second)
        first.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isRunning)
        assertTrue(composite.isSuccess())
    }
}
