/*
 * Checks the sleep time of the room behind the door of FirstLineHouse4. To do this it builds a
 * small landscape around a test moment model: an anonymous Landscape whose doInit only sets a
 * plain LandscapeView, and a manifest that gives just a name. The house is added to that view, its
 * door room's sleepTime is read, and the landscape is disposed at the end.
 */
package landscape.firstline

import app.core2.AppContext
import landscape.LandscapeContext
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class FirstLineHouse4Test {
    /**
     * The west room, the one with the door, goes to sleep between 23:00 and 01:00.
     */
    @Test
    fun westRoomSleepsAroundMidnight() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // The moment model is applied before the landscape is initialized with a context built on
        // it.
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()

        // This subclass only sets a plain LandscapeView in doInit, so the landscape adds nothing
        // of its own for the house to meet.
        val landscape = object : Landscape() {
            override fun doInit() {
                setView(LandscapeView(this))
            }
        }
        val info = LandscapeInfo("test")
        // A manifest with only a name is enough for initialize.
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Town\"}".byteInputStream())
        landscape.initialize(context, info)
        val house = FirstLineHouse4("first_line_house_4", 225f)
        landscape.view.add(house)

        val sleepTime = house.door.room.sleepTime
        // The allowed range wraps past midnight, so it is two intervals joined by ||: 23.5 passes
        // the first and 0.5 the second, while 22 and 1.5 fail both; the message reports the actual
        // value.
        assertTrue("sleepTime=$sleepTime", sleepTime >= 23f && sleepTime < 24f || sleepTime >= 0f && sleepTime <= 1f)
        landscape.dispose()
    }
}
