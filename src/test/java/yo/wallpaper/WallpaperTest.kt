package yo.wallpaper

import alarm.WallpaperOptions
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication

/**
 * J22: the system binds the live wallpaper; its engine waits for the host, makes its model and
 * drives its controller as the wallpaper is seen and hidden (no GL surface here, so nothing is drawn).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WallpaperTest {
    @Test
    fun theEngineDrivesItsController() {
        val service = Robolectric.setupService(Wallpaper::class.java)
        val engine = service.onCreateEngine() as Wallpaper.Engine
        engine.onCreate(engine.surfaceHolder)
        val end = System.currentTimeMillis() + 30000
        while (engine.model == null) {
            check(System.currentTimeMillis() < end) { "the host never got ready" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        WallpaperOptions.sound.volume = 0.5f
        engine.onVisibilityChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.5f, engine.soundManager.volume, 0f)
        engine.onVisibilityChanged(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(engine.isPaused)
        assertEquals(0f, engine.soundManager.volume, 0f)
        engine.onDestroy()
    }
}
