/*
 * Round-trips options through their file. The test loads defaults and changes several
 * GeneralOptions and DebugOptions values. It applies them and waits until the saved file holds
 * them, then resets the root to defaults with readJson(null). Finally it reads the file back
 * through an OptionsLoadTask and checks every changed value. Both helpers pump the main looper
 * while they poll, so anything posted there can finish.
 */
package yo.lib.mp.model.options

import android.os.Looper
import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsSaveLoadTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls for up to 5 s, idling the main looper and sleeping 5 ms on each turn; the final
        // assert names the condition if it never held.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(what, condition())
    }

    private fun run(task: Task2) {
        task.start()
        waitFor("task finished") { task.isFinished }
    }

    @Test
    fun changedOptionsAreSavedAndReadBack() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val options = Options()
        YoModel.options = options
        run(options.loadTask)
        // With a fresh Options, a false tutorial flag shows that the defaults were loaded.
        assertFalse(GeneralOptions.isTutorialComplete)

        GeneralOptions.isTutorialComplete = true
        GeneralOptions.radarTrialDaysLeft = 2
        GeneralOptions.setNextOfferLaunchCount("sale", 7)
        GeneralOptions.markFeatureSeen("radar")
        GeneralOptions.Parallax.isEnabled = false
        DebugOptions.serverUrl = "http://127.0.0.1:8080"
        options.apply()
        val file = File(options.path)
        // Waits for a key inside the text, not only for the file to exist.
        waitFor("options saved") { file.exists() && file.readText().contains("tutorialComplete") }

        // Back to the defaults, then read the saved file through the program's loader.
        Options.root.readJson(null)
        // The reset is confirmed before the load, so the asserts that follow can only pass through
        // what the file was read back into.
        assertFalse(GeneralOptions.isTutorialComplete)
        assertEquals(null, DebugOptions.serverUrl)
        run(OptionsLoadTask(options))
        assertTrue(GeneralOptions.isTutorialComplete)
        assertEquals(2, GeneralOptions.radarTrialDaysLeft)
        assertEquals(7L, GeneralOptions.getNextOfferLaunchCount("sale"))
        assertTrue(GeneralOptions.wasFeatureSeen("radar"))
        assertFalse(GeneralOptions.Parallax.isEnabled)
        assertEquals("http://127.0.0.1:8080", DebugOptions.serverUrl)
    }
}
