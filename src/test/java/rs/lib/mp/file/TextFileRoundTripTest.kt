/*
 * Round-trips text through TextDiskSaveTask and the load task from FileTaskFactory, using a
 * temporary folder. Each task is started, and the main looper is idled until the task finishes;
 * then the loaded text or the error is checked.
 */
package rs.lib.mp.file

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2

@RunWith(RobolectricTestRunner::class)
class TextFileRoundTripTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Waits up to 5 seconds, idling the main looper every 5 ms, and fails the test if the task is
     * still unfinished.
     */
    private fun run(task: Task2) {
        task.start()
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isFinished)
    }

    @Test
    fun savedTextLoadsBackAndReplacesOldText() {
        val path = folder.root.absolutePath + "/a.json"
        run(TextDiskSaveTask(path, "old"))
        // The second save must overwrite the first text rather than append to it, and must keep
        // the non-ASCII é intact.
        run(TextDiskSaveTask(path, "{\"t\":\"\u00e9\"}"))
        val load = FileTaskFactory.createTextLoadTask(path)
        run(load)
        assertTrue(load.isSuccess())
        assertEquals("{\"t\":\"\u00e9\"}", load.getText())
    }

    @Test
    fun missingFileIsAnErrorUnlessAllowed() {
        val path = folder.root.absolutePath + "/none.json"
        val strict = FileTaskFactory.createTextLoadTask(path)
        run(strict)
        assertEquals("error", strict.error?.id)

        val lenient = FileTaskFactory.createTextLoadTask(path)
        // With setNoFileOk on, a missing file counts as a success, and getText returns null rather
        // than an error being set.
        lenient.setNoFileOk(true)
        run(lenient)
        assertTrue(lenient.isSuccess())
        assertNull(lenient.getText())
    }
}
