package yo.lib.mp.gl.landscape.core

import android.os.Looper
import app.core2.AppContext
import app.texture.AssetHub
import app.time.DelayTimer
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.TestRenderer
import sensors.TiltController
import sky.SkyLandscape
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/** A built-in landscape made by its id, shown in a host without a GL surface, and controlled. */
@RunWith(RobolectricTestRunner::class)
class LandscapeControllerTest {
    private class TestController(host: LandscapeHost, context: LandscapeContext) : LandscapeController(host, context) {
        val opened = ArrayList<String>()
        override fun prepareSettings() {}
        override fun getLandscapeView(): TiltController? = null
        override fun onLandscapeOpened(landscapeId: String) {
            opened.add(landscapeId)
        }
    }

    @Test
    fun builtInLandscapeOpensInTheHostAndIsCounted() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        renderer.stage = AssetHub(renderer)
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        // the live clock that LocationManager.start() gives the moments
        YoModel.locationManager.liveTimer = DelayTimer(60000L)
        YoModel.options = Options()
        // the built-in sky, registered as the app's scene pack registers it
        context.sceneFactories.map[SKY] = { SkyLandscape() }
        LandscapeInfoCollection.put(skyInfo())
        val host = LandscapeHost(context)
        val switched = ArrayList<Landscape>()
        host.landscapeSwitched.addFunction { switched.add(host.getLandscape()) }

        // made and loaded as LandscapeClassLoadTask does on the renderer's thread, then set in the
        // host as OpenLandscapeTask does
        val made = checkNotNull(context.sceneFactories.create(SKY))
        made.initialize(context, skyInfo())
        val loadTask = made.createLoadTask()
        loadTask.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loadTask.isSuccess)
        host.setLandscape(made)
        val landscape = host.getLandscape()
        assertTrue(landscape is SkyLandscape)
        // a new landscape, not the host's default one, with its parts made
        assertFalse(landscape === host.getDefaultLandscape())
        assertEquals(listOf(landscape), switched)
        assertNotNull(landscape.view)
        assertSame(landscape, landscape.root.landscape)

        val controller = TestController(host, context)
        controller.attach(landscape)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(SKY), controller.opened)
        assertEquals(1, LandscapeInfoCollection[SKY]!!.openCounter)
        // pauses balance: play stops while one is held
        controller.pause()
        assertFalse(host.isPlay)
        controller.releasePause()
        assertTrue(host.isPlay)
        controller.dispose()
    }

    /** The sky's info with its manifest built in code, as SkyLandscape.load makes it. */
    private fun skyInfo() = LandscapeInfo(SKY).also {
        it.manifest = LandscapeManifest().also { m -> m.name = "Sky" }
    }

    private companion object {
        const val SKY = "com.yowindow.sky"
    }
}
