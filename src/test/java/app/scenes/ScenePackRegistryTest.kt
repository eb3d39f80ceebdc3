package app.scenes

import android.os.Looper
import app.core2.AppContext
import app.ocean.OceanLandscape
import app.ocean.OceanLifePart
import app.texture.AssetHub
import app.thread.GlThreadController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteBatch
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadRegistry
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The registry gives the landscape of a built-in id, and the landscape builds its parts; a host
 * that is not laid out yet takes it.
 */
@RunWith(RobolectricTestRunner::class)
class ScenePackRegistryTest {
    private class Renderer : MpPixiRenderer("test") {
        override val isDrawNeeded: Boolean = false

        init {
            // The test's thread stands for the GL thread, on which the landscape builds its parts.
            threadController = GlThreadController(null)
            stage = AssetHub(this)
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

    @Test
    fun oceanIdGivesAnOceanThatBuildsItsLife() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val registry = ScenePackRegistry(Renderer(), momentModel, SoundManager())
        momentModel.apply()
        val id = "com.yowindow.ocean"
        val landscape = checkNotNull(registry.getLandscapeRegistry().create(id))
        assertTrue(landscape is OceanLandscape)
        val info = LandscapeInfo(id)
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"$id\"}".byteInputStream())
        landscape.initialize(registry, info)
        assertEquals(1, count(landscape.parts, OceanLifePart::class.java))
        // As OpenLandscapeTask sets it: before the host's layout there is no view transform to zoom.
        val host = LandscapeHost(registry)
        host.setLandscape(landscape)
        assertSame(landscape, host.getLandscape())
    }
}
