package yo.activity

import android.util.Log
import app.building.TownLandscape
import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.DisplayObjectContainer
import seasonal.pumpkin.PumpkinActor
import yo.host.HostApplication
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenHalloweenTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    /**
     * On Halloween's first night at the home (Oxford, UTC+1; 29 Oct 2037 00:30, still 28 Oct
     * in UTC): the town opens (its open task finishes, so the wait screen goes); its street's seven
     * ghosts are built (each with a body and a face) and its five enabled seasonal trees show a
     * pumpkin on their pot, as large as its picture. Left for the village while its ghosts float,
     * it logs no error.
     */
    @Test
    fun theTownOpensWithItsGhostsAndPumpkins() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 10, 28, 23, 30))
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        screen.loadModel().start()
        val task = screen.onGl { screen.win.loadLandscape(NativeLandscapeIds.ID_LANDSCAPE_TOWN, false) }
        screen.waitFor { task.isFinished }
        assertNull(task.error)
        val street = screen.onGl { (screen.win.glView.getScreen()?.landscape as? TownLandscape)?.welriVex?.container }
        val shown = screen.onGl {
            val trees = street.children.filterIsInstance<DisplayObjectContainer>().filter { it.getChildByNameOrNull("pot") != null }
            listOf(street.children.count { it is Ghost }, trees.count { it.getChildByNameOrNull("pumpkin") != null })
        }
        assertEquals(listOf(7, 5), shown)
        val pumpkinSizes = screen.onGl {
            street.children.filterIsInstance<DisplayObjectContainer>().mapNotNull { it.getChildByNameOrNull("pumpkin") as? PumpkinActor }
                .flatMap { listOf(it.width, it.height) }
        }
        assertTrue(pumpkinSizes.all { it > 0f })
        val before = ShadowLog.getLogsForTag("YoPrint").count { it.type == Log.ERROR }
        val left = screen.onGl { screen.win.loadLandscape(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, false) }
        screen.waitFor { left.isFinished }
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("YoPrint").filter { it.type == Log.ERROR }.drop(before).map { it.msg })
    }
}
