package yo.activity

import app.gl.ShadowHeadlessGles
import app.pelsaLix.PelsaLixBadge
import app.time.DateTimeUtil
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenEasterMidnightTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    /**
     * Just after midnight at the home (Oxford, UTC+1) on the Thursday before Easter (2 Apr
     * 2037 00:30, still 1 Apr in UTC): the program starts with the egg hunt on, its badge shown.
     */
    @Test
    fun theHuntIsOnFromTheHomesMidnight() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 4, 1, 23, 30))
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        screen.loadModel().start()
        screen.waitFor { screen.onGl { screen.win.glView.landscapeLoader.isReady() } }
        assertTrue(screen.onGl { screen.win.glView.hud.eventBox.children.any { it is PelsaLixBadge } })
    }
}
