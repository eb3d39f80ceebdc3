/*
 * Runs WallpaperSettingsActivity under Robolectric with the host application. The test polls until
 * the preference fragment and its darkGlass switch are bound, flips the switch, and pauses the
 * activity to check that WallpaperOptions holds the new value. It then clicks the landscape row
 * and builds the organizer from the intent that was started. There it clicks the row showing
 * "Ocean" and hands the organizer's result back, checking that home's landscape changed while the
 * selected location's did not.
 */
package yo.wallpaper

import alarm.WallpaperOptions
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Opened by the wallpaper picker, the settings screen shows the wallpaper options once the
 * host is ready and writes a changed switch back into them when it is left. Its landscape row
 * opens the organizer, whose pick becomes home's landscape (not the selected location's).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WallpaperSettingsActivityTest {
    @Test
    fun aSwitchedOptionIsSavedOnLeaving() {
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val end = System.currentTimeMillis() + 60000
        var darkGlass: SwitchPreferenceCompat? = null
        // Each poll runs the main looper and sleeps 20 ms so other threads can progress; once 60 s
        // have passed since the start, it fails with "timed out".
        fun idle() {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The loop keeps waiting while the switch is missing, and also while it is found but its
        // title is still null.
        while (darkGlass?.title == null) {
            idle()
            val fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().firstOrNull()
            darkGlass = fragment?.findPreference("darkGlass")
        }
        val before = WallpaperOptions.isDarkGlass
        assertEquals(before, darkGlass!!.isChecked)
        darkGlass.isChecked = !before
        // The saved value is checked only after pause, the step where the screen is left.
        controller.pause()
        assertEquals(!before, WallpaperOptions.isDarkGlass)

        // The landscape row (another location selected) opens the organizer for request 1; its
        // pick comes back and becomes home's landscape.
        val other = "gn:5128581"
        YoModel.locationManager.selectLocation(other, false)
        val otherLandscape = LocationInfoCollection.get(other).getLandscapeId()
        // With checkActivities(true), Robolectric checks that a started intent resolves to a
        // declared activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        darkGlass.preferenceManager.findPreference<Preference>("landscape")!!.performClick()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(1, request.requestCode)
        // The copy gets an explicit component from the package manager, so buildActivity can
        // create the organizer from it.
        val intent = Intent(request.intent).setComponent(request.intent.resolveActivity(controller.get().packageManager))
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, intent).setup()
        fun find(v: View): View? = if (v is TextView && v.text == "Ocean") v else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        while (find(organizer.get().findViewById(R.id.categories_list)) == null) idle()
        var row = find(organizer.get().findViewById(R.id.categories_list))!!
        // The click must reach the list item, so the walk climbs from the text view until its
        // parent is the RecyclerView.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        organizer.pause().stop().destroy()
        // The organizer's result code and intent reach the settings activity as the answer to its
        // request.
        shadowOf(controller.get()).receiveResult(request.intent, shadowOf(organizer.get()).resultCode, shadowOf(organizer.get()).resultIntent)
        assertEquals("com.yowindow.ocean", LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).getLandscapeId())
        assertEquals(otherLandscape, LocationInfoCollection.get(other).getLandscapeId())
    }
}
