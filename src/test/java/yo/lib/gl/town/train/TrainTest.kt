/*
 * Builds a bare landscape so a Train can be made on its view, then checks how vans are coupled and
 * how the boost steam times out. Both tests repeat the same setup in the same order: the
 * application is set, a MomentModel is made and applied once, and a Landscape whose doInit only
 * sets a plain LandscapeView is initialized with a manifest parsed from a one-field JSON string.
 * Each Train then gets its vans or its steam burst, and the assertions read positions, directions
 * and flags straight from the train and its vans.
 */
package yo.lib.gl.town.train

import app.core2.AppContext
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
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
class TrainTest {

    @Test
    fun vansAreCoupledOneBehindAnotherAndTurnWithTheTrain() {
        // The application is set before any of the model objects below are constructed.
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        val landscape = object : Landscape() {
            override fun doInit() {
                setView(LandscapeView(this))
            }
        }
        val info = LandscapeInfo("test")
        // The manifest goes through LandscapeManifestIo, so initialize receives a parsed manifest,
        // not a hand-built one.
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Town\"}".byteInputStream())
        landscape.initialize(context, info)
        val view = landscape.view

        val train = Train(view, "goods")
        // The locomotive is 120 long and each later van 80, which gives the positions checked
        // below.
        val locomotive = Van(train, view, DisplayObjectContainer()).also { it.attachX = 120f }
        val van = Van(train, view, DisplayObjectContainer()).also { it.attachX = 80f }
        val tail = Van(train, view, DisplayObjectContainer()).also { it.attachX = 80f }
        train.attachVan(locomotive)
        train.attachVan(van)
        train.attachVan(tail)
        // Each van is coupled where the ones before it end.
        assertEquals(0f, locomotive.x, 0f)
        // The positions are a running sum of the attachX values before each van: the locomotive at
        // 0, the van at 0 + 120 and the tail at 120 + 80 = 200; the tail's own length is not
        // added.
        assertEquals(120f, van.x, 0f)
        assertEquals(200f, tail.x, 0f)

        // The train's container mirrors its vans when it turns; a van keeps its art's way.
        val way = tail.direction
        // 3 - way swaps the two direction values that sum to 3, so 1 becomes 2 and 2 becomes 1.
        train.direction = 3 - way
        assertEquals(way, tail.direction)
    }

    @Test
    fun boostSteamStopsAfterItsTimeoutWhileTheTrainMoves() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        val landscape = object : Landscape() {
            override fun doInit() {
                setView(LandscapeView(this))
            }
        }
        val info = LandscapeInfo("test")
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Town\"}".byteInputStream())
        landscape.initialize(context, info)

        val train = Train(landscape.view, "goods")
        train.start()
        // A non-zero vx keeps the train moving while the burst runs.
        train.vx = 0.001f
        // The burst is given 500 ms; both ticks below count against it.
        train.releaseBoostStream(500L)
        assertTrue(train.releasingBoostSteam)

        // The train keeps moving; the steam burst ends when its 500 ms are up.
        train.tick(300L)
        assertTrue(train.releasingBoostSteam)
        // 300 + 300 = 600 ms has now passed, past the 500 ms timeout, while the first tick alone
        // (300 ms) was not.
        train.tick(300L)
        assertEquals(0, train.state)
        assertFalse(train.releasingBoostSteam)
    }
}
