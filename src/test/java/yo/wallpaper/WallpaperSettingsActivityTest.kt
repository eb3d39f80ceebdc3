package yo.wallpaper

import alarm.WallpaperOptions
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication

/**
 * J23: opened by the wallpaper picker, the settings screen shows the wallpaper options once the
 * host is ready and writes a changed switch back into them when it is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WallpaperSettingsActivityTest {
    @Test
    fun aSwitchedOptionIsSavedOnLeaving() {
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val end = System.currentTimeMillis() + 30000
        var darkGlass: SwitchPreferenceCompat? = null
        while (darkGlass?.title == null) {
            check(System.currentTimeMillis() < end) { "no settings shown" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            val fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().firstOrNull()
            darkGlass = fragment?.findPreference("darkGlass")
        }
        val before = WallpaperOptions.isDarkGlass
        assertEquals(before, darkGlass!!.isChecked)
        darkGlass.isChecked = !before
        controller.pause()
        assertEquals(!before, WallpaperOptions.isDarkGlass)
    }
}
