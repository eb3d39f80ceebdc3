package yo.activity

import android.app.Activity
import android.content.Intent
import app.gl.ShadowHeadlessGles
import app.landscape.ui.putLandscapeExtras
import landscape.LandscapeSelection
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenOrganizerTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
    }

    /**
     * J10 from the main screen: the landscape button opens the organizer for its result, the
     * window paused under it; the landscape picked there (the town, its season art from the app's
     * data server) is shown in the window, after a reset to home, and is loaded once.
     */
    @Test
    fun landscapePickedInTheOrganizerIsShownInTheWindow() = MainScreen().use { screen ->
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        screen.loadModel().start()
        // A reset to home keeps the home that is shown ("#home"): nothing is selected again.
        screen.win.resetToHome()
        screen.onGl { }
        assertEquals("#home", YoModel.locationManager.getSelectedId())
        val shown = screen.onGl { screen.win.glView.getScreen()?.landscape?.info?.id }

        // The button's tap reaches it on the GL thread; the organizer opens on the main thread.
        tap(screen.win.glThread, checkNotNull(screen.win.glView.getScreen()).header.secondaryButton, screen::waitFor)
        screen.waitFor { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(LandscapeOrganizerActivity::class.java.name, request.intent.component!!.className)
        assertEquals(shown, request.intent.getStringExtra("selectedLandscapeId"))
        assertTrue(screen.win.hasNativeWindow)

        // The organizer's answer, as it finishes on a tap on the Town card.
        ShadowLog.clear()
        val result = Intent().also { LandscapeSelection("com.yowindow.town", "native").putLandscapeExtras(it) }
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        screen.waitFor { screen.onGl { screen.win.glView.getScreen()?.landscape?.info?.id } == "com.yowindow.town" }
        assertFalse(screen.win.hasNativeWindow)
        // One load of the town: its art is not downloaded twice at once (a crash report)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("YoPrint").filter { it.msg == "crash report" }.map { "${it.throwable}" })
    }
}
