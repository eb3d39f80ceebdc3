package yo.tv

import android.os.Looper
import app.device.DeviceQuirks
import app.preload.AndroidWindowPreloadTask
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.app.R
import yo.host.HostApplication

/**
 * J19: started from the TV launcher, the activity marks the process as a TV and holds the TV host
 * fragment with the TV scene, whose window preloads into its GL view (no GL surface is made here);
 * the main activity then shows the TV scene too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class TvActivityTest {
    @Test
    fun startsTheHostFragmentWithTheScene() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        fun scene() = (activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as? TvHostFragment)?.tvFragment
        val end = System.currentTimeMillis() + 30000
        while (scene()?.windowHost == null) {
            check(System.currentTimeMillis() < end) { "no TV scene" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(DeviceQuirks.isTv)
        val preload = scene()!!.windowHost.preloadTask as AndroidWindowPreloadTask
        assertTrue(preload.isRunning)
        assertSame(scene()!!.requireView().findViewById(R.id.main_content), preload.surface.parent)

        // On the TV the main activity, too, shows the TV scene.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (main.supportFragmentManager.findFragmentById(R.id.dock) == null) {
            check(System.currentTimeMillis() < end) { "no main screen" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue((main.supportFragmentManager.findFragmentById(R.id.dock) as TvFragment).windowHost.preloadTask!!.isRunning)
    }
}
