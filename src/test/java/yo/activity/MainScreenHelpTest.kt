package yo.activity

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.gl.ShadowHeadlessGles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.app.R
import yo.host.HostApplication
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenHelpTest {
    /**
     * Help in the main screen's menu opens the help pages; the page of weather that does not
     * match tells the home's station and its Change button ends help (the orientation no longer
     * held) and opens the current weather settings for their result, the window paused until it
     * comes back.
     */
    @Test
    fun helpPageOpensTheCurrentWeatherSettings() = MainScreen().use { screen ->
        screen.loadModel().start()
        shadowOf(screen.activity).clickMenuItem(R.id.help)
        val root = ShadowDialog.getLatestDialog() as AlertDialog
        val list = root.findViewById<ListView>(R.id.list)!!
        assertEquals(2, list.adapter.count)

        list.performItemClick(null, 0, 0)
        val page = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(root.isShowing)
        assertEquals("Oxford. Current weather: METAR", page.findViewById<TextView>(R.id.location)!!.text.toString())
        page.findViewById<Button>(R.id.button)!!.performClick()
        assertEquals(-1, screen.activity.requestedOrientation)
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(CurrentWeatherSettingsActivity::class.java.name, request.intent.component!!.className)
        assertTrue(screen.win.hasNativeWindow)

        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertFalse(screen.win.hasNativeWindow)
    }
}
