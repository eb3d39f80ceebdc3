package yo.activity

import android.app.Activity
import android.content.Intent
import app.gl.ShadowHeadlessGles
import app.landscape.ui.putLandscapeExtras
import landscape.LandscapeSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenOrganizerTest {
    /**
     * J10 from the main screen: the landscape button opens the organizer for its result, the
     * window paused under it; the landscape picked there is shown in the window.
     */
    @Test
    fun landscapePickedInTheOrganizerIsShownInTheWindow() = MainScreen().use { screen ->
        screen.loadModel().start()
        val shown = screen.onGl { screen.win.glView.getScreen()?.landscape?.info?.id }

        // The button's tap reaches it on the GL thread; the organizer opens on the main thread.
        tap(screen.win.glThread, checkNotNull(screen.win.glView.getScreen()).header.secondaryButton, screen::waitFor)
        screen.waitFor { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(LandscapeOrganizerActivity::class.java.name, request.intent.component!!.className)
        assertEquals(shown, request.intent.getStringExtra("selectedLandscapeId"))
        assertTrue(screen.win.hasNativeWindow)

        // The organizer's answer, as it finishes on a tap on the Sky card.
        val result = Intent().also { LandscapeSelection("com.yowindow.sky", "native").putLandscapeExtras(it) }
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        screen.waitFor { screen.onGl { screen.win.glView.getScreen()?.landscape?.info?.id } == "com.yowindow.sky" }
        assertFalse(screen.win.hasNativeWindow)
    }
}
