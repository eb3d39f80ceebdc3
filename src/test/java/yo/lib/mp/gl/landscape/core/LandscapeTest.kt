/*
 * Checks two things: that a Landscape's parts follow its attach and detach while taking moment
 * changes, and how LandscapeContext colours things for sun height and distance. createContext
 * builds a context over a MomentModel that has already sent its first change. The first test logs
 * a RecordingPart's callbacks through initialize, attach, a weather change, detach, another
 * weather change and dispose. The second sets sunElevation and reads entries 0 and 4 of the array
 * filled by updateColorTransform for the "ground" and "light" kinds, at no distance and at 4000.
 */
package yo.lib.mp.gl.landscape.core

import app.core2.AppContext
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class LandscapeTest {
    /**
     * Each callback adds its name to events, so the order of calls can be compared as a list; a
     * context change is logged as "all" first, then "weather", else "other".
     */
    private class RecordingPart : LandscapePart("tree") {
        val events = ArrayList<String>()

        override fun doAttach() { events.add("attach") }
        override fun doDetach() { events.add("detach") }
        override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
            events.add(if (delta.all) "all" else if (delta.weather) "weather" else "other")
        }
    }

    /**
     * The model is returned with the context so a test can request and apply further deltas on the
     * same model the context follows.
     */
    private fun createContext(): Pair<LandscapeContext, MomentModel> {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        // the model's first, full change
        momentModel.apply()
        return context to momentModel
    }

    @Test
    fun partsAreAttachedFollowTheMomentAndAreDetached() {
        val (context, momentModel) = createContext()
        val part = RecordingPart()
        val landscape = object : Landscape() {
            override fun doInit() {
                // The part is only added here, so after initialize it is registered but not yet
                // attached.
                parts.add(part)
            }
        }
        landscape.initialize(context, LandscapeInfo("test"))
        assertFalse(part.isAttached)

        landscape.attach(null)
        assertTrue(part.isAttached)
        // the part's display object is made under the landscape, by the part's name
        assertSame(part.dob, landscape.getChildByNameOrNull("tree"))
        // Right after "attach" the part gets a full context change, logged as "all".
        assertEquals(listOf("attach", "all"), part.events)

        // Flags go on the requested delta before apply sends it.
        momentModel.requestDelta().weather = true
        momentModel.apply()
        assertEquals("weather", part.events.last())

        landscape.detach()
        assertFalse(part.isAttached)
        assertNull(landscape.getChildByNameOrNull("tree"))
        momentModel.requestDelta().weather = true
        momentModel.apply()
        // The second weather change sent after detach is not logged: the list ends with "detach".
        assertEquals(listOf("attach", "all", "weather", "detach"), part.events)

        landscape.dispose()
        assertTrue(part.isDisposed)
        // Dispose marks the part disposed but leaves the landscape's info set.
        assertNotNull(landscape.info)
    }

    @Test
    fun lightFollowsTheSunAndTheDistance() {
        val (context, _) = createContext()
        val ct = FloatArray(8)
        // At 30 degrees of sun the ground keeps its full first entry and the lights stay off.
        context.sunElevation = 30f
        context.updateColorTransform(ct, Float.NaN, "ground")
        assertEquals(1f, ct[0], 0.001f)
        assertFalse(context.lightState.isOn)

        // Lowering the sun alone turns on isNight and the light state.
        context.sunElevation = -20f
        assertTrue(context.isNight)
        assertTrue(context.lightState.isOn)
        context.updateColorTransform(ct, Float.NaN, "ground")
        // The night value is saved because the next call writes into the same array.
        val night = ct[0]
        context.updateColorTransform(ct, Float.NaN, "light")
        assertTrue(night < 0.5f)
        // a lamp keeps its own light at night
        assertEquals(1f, ct[0], 0.001f)
        // far away the air covers it
        context.updateColorTransform(ct, 4000f, "light")
        assertTrue(ct[0] < 1f && ct[4] > 0f)
    }
}
