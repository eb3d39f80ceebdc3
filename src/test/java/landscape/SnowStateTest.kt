package landscape

import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/** The snow on the ground that the snowman waits for: the weather's snow depth, else the season. */
@RunWith(RobolectricTestRunner::class)
class SnowStateTest {
    @Test
    fun snowFollowsTheDepthAndWithoutItTheWinterSeason() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        momentModel.day.setDebugSeasonId("winter")
        val snow = momentModel.weather.sky.precipitation.snow
        snow.level = Float.NaN
        val state = context.snowState
        // no depth known: a winter day has snow
        assertTrue(state.haveSnow())
        var changes = 0
        state.onChange.addFunction { changes++ }

        // a known depth of 0 melts it, winter or not
        snow.level = 0f
        momentModel.requestDelta().weather = true
        momentModel.apply()
        assertFalse(state.haveSnow())
        assertEquals(1, changes)

        snow.level = Float.NaN
        momentModel.day.setDebugSeasonId("summer")
        momentModel.requestDelta().day = true
        momentModel.apply()
        assertFalse(state.haveSnow())
        assertEquals(1, changes)
    }
}
