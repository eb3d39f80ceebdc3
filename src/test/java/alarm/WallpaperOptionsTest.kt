/*
 * Checks the shift option of the wallpaper options against its JSON form: while unset, it reports
 * its default and writes nothing; once changed, it keeps and writes its value, even when that
 * value equals the default. Reading null JSON makes it unset again. Before creating ShiftOptions,
 * the test loads the app's Options through their load task and waits for it to finish.
 */
package alarm

import app.core2.AppContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
class WallpaperOptionsTest {

    /**
     * Runs writeJson into a fresh map, so an empty result means the option stored nothing.
     */
    private fun written(shift: WallpaperOptions.ShiftOptions): Map<String, JsonElement> {
        val json = mutableMapOf<String, JsonElement>()
        shift.writeJson(json)
        return json
    }

    @Test
    fun fullScreenShiftFollowsItsDefaultUntilSetThenSticks() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val options = Options()
        YoModel.options = options
        options.loadTask.start()
        // Polls for up to 15000 ms, idling the Robolectric main looper each round so work posted
        // there runs. On timeout, check fails the test with "options not loaded".
        val end = System.currentTimeMillis() + 15000
        while (!options.loadTask.isFinished) {
            check(System.currentTimeMillis() < end) { "options not loaded" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val shift = WallpaperOptions.ShiftOptions()

        // No full-screen widget and no remote-config wish for full screen: shifted, nothing stored.
        assertTrue(shift.isEnabled)
        // Assigning the value the option already reports leaves it unset, so the written map stays
        // empty.
        shift.isEnabled = true
        assertEquals(emptyMap<String, JsonElement>(), written(shift))

        // A value different from the default is stored and written under "enabled".
        shift.isEnabled = false
        assertFalse(shift.isEnabled)
        assertEquals(JsonPrimitive(false), written(shift)["enabled"])

        // Once set, even the default value is kept and written.
        shift.isEnabled = true
        assertEquals(JsonPrimitive(true), written(shift)["enabled"])

        // readJson takes the value from the "enabled" key; null JSON drops it, so the default true
        // returns and nothing is written.
        shift.readJson(JsonObject(mapOf("enabled" to JsonPrimitive(false))))
        assertFalse(shift.isEnabled)
        shift.readJson(null)
        assertTrue(shift.isEnabled)
        assertEquals(emptyMap<String, JsonElement>(), written(shift))
    }
}
