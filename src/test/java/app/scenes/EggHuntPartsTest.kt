package app.scenes

import android.os.Looper
import app.building.TownLandscape
import app.building.PelsaLixPart as TownPelsaLixPart
import app.core2.AppContext
import app.thread.GlThreadController
import app.landscape2.PelsaLixPart
import app.landscape2.RunwayLandscape
import app.syvezo.PelsaLixLandscape
import app.syvezo.WinterLandscape
import landscape.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pond.PondLandscape
import pond.PondSpecialPart
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteBatch
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadRegistry
import scenery2.EggSpot
import scenery2.SeasonLandscape
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/** The built-in landscapes build their parts, and the egg-hunt part among them only while the hunt is on. */
@RunWith(RobolectricTestRunner::class)
class EggHuntPartsTest {
    /** A renderer without a GL surface; the test's thread stands for its GL thread, on which the app builds the landscape. */
    private class Renderer : MpPixiRenderer("test") {
        override val isDrawNeeded: Boolean = false

        init {
            threadController = GlThreadController(null)
        }

        override fun onReset() {
        }

        override fun createSpriteBatch(): SpriteBatch = SpriteBatch(this)
    }

    /** The main thread's controller is the event loop again for the tests that follow. */
    @After
    fun restoreMainThread() {
        ThreadRegistry.register(ThreadManager.getEventLoop(), Looper.getMainLooper().thread)
    }

    private fun count(part: LandscapePart, type: Class<*>): Int =
        (if (type.isInstance(part)) 1 else 0) + part.children.sumOf { count(it, type) }

    private fun build(id: String, landscape: Landscape, huntOn: Boolean): Landscape {
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(Renderer(), momentModel, SoundManager())
        momentModel.apply()
        // As LandscapeLaunchTask gives the window's context its egg hunt; the wallpaper's and the
        // photo preview's contexts get none, and their landscapes build without the hunt.
        if (huntOn) context.pelsaLixModel = PelsaLixModel(null).apply { setEnabled(true) }
        val info = LandscapeInfo(id)
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"$id\"}".byteInputStream())
        landscape.initialize(context, info)
        return landscape
    }

    @Test
    fun eachLandscapeAddsItsEggPartOnlyWhileTheHuntIsOn() {
        AppContext.application = RuntimeEnvironment.getApplication()
        for (huntOn in listOf(false, true)) {
            val expected = if (huntOn) 1 else 0
            val cases = listOf(
                Triple("com.yowindow.airport", { RunwayLandscape() }, PelsaLixPart::class.java),
                Triple("com.yowindow.village", { WinterLandscape() }, PelsaLixLandscape::class.java),
                Triple("com.yowindow.town", { TownLandscape() }, TownPelsaLixPart::class.java),
                Triple("com.yowindow.seaside", { SeasonLandscape() }, EggSpot::class.java),
                Triple("com.yowindow.oriental", { PondLandscape() }, PondSpecialPart::class.java),
            )
            for ((id, make, eggPart) in cases) {
                val landscape = build(id, make(), huntOn)
                assertEquals("$id, hunt on: $huntOn", expected, count(landscape.parts, eggPart))
            }
        }
    }
}
