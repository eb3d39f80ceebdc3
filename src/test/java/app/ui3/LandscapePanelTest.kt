package app.ui3

import android.net.ConnectivityManager
import android.opengl.GLES20
import android.os.Looper
import app.core2.AppContext
import app.download.NetworkMonitor
import app.thread.GlThreadController
import app.texture.AssetHub
import app.time.DelayTimer
import atlas.AtlasData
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
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import rs.lib.mp.RsError
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteBatch
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import sound.SoundManager
import ui.ProgressBar
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class LandscapePanelTest {
    /**
     * A renderer without a GL surface; its GL thread (where the glyphs' uploads wait for a frame) is
     * not the one that lays out the panel.
     */
    private class Renderer : MpPixiRenderer("test") {
        override val isDrawNeeded: Boolean = false

        init {
            var gl: GlThreadController? = null
            Thread { gl = GlThreadController(null) }.apply { start() }.join()
            threadController = checkNotNull(gl)
        }

        override fun onReset() {
        }

        override fun createSpriteBatch(): SpriteBatch = SpriteBatch(this)
    }

    @Test
    fun aFailedLoadShowsTheRetryButtonAndARetryLoadsAgain() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val renderer = Renderer()
        val stage = AssetHub(renderer)
        // The stage's fonts draw into the atlas's "reserved" region; the retry button shows "reload".
        val regions = listOf("reserved", "reload").map { id ->
            object : AtlasData.Region {
                override fun name() = id
                override fun left() = "0"
                override fun top() = "0"
                override fun width() = "256"
                override fun height() = "256"
                override fun splitX(): String? = null
                override fun splitY(): String? = null
            }
        }
        // the renderer's own textures, where the fonts upload their glyphs (the button's label)
        val textures = renderer.spriteBatch
        val texture = Texture(textures, GLES20.GL_TEXTURE_2D).also { textures.add(it) }
        stage.registerAtlas(TextureAtlas(texture, object : AtlasData {
            override fun regionCount() = regions.size
            override fun region(i: Int) = regions[i]
        }))
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        context.isIntroAnimationDisabled = true
        // the live clock that LocationManager.start() gives the moments
        YoModel.locationManager.liveTimer = DelayTimer(60000L)
        val host = LandscapeHost(context)
        stage.addChild(host)

        // A landscape whose content can't be had at first: its first three loads end on an error, and
        // so does the first run of its part's preload, which may be retried.
        var loads = 0
        var preloads = 0
        val part = object : LandscapePart("part") {
            override fun doCreatePreloadTask() = object : Task2() {
                init { userCanRetryAfterError = true }
                override fun doStart() = if (++preloads == 1) errorFinish(RsError("error", "offline")) else done()
            }
        }
        val landscape = object : Landscape() {
            override fun doInit() = parts.add(part)
            override fun doLoad(parent: CompositeTask) {
                if (++loads > 3) return
                parent.add(object : Task2() {
                    override fun doStart() {
                        errorFinish(RsError("error", "offline"))
                    }
                })
            }
        }
        val info = LandscapeInfo("test").also { it.manifest = LandscapeManifest().apply { name = "Test" } }
        landscape.initialize(context, info)
        val load = landscape.createLoadTask()
        host.setLandscape(landscape)
        // The first load fails before the panel is added, as the launch's does before the HUD's.
        landscape.startTask(load)
        shadowOf(Looper.getMainLooper()).idle()
        val panel = LandscapePanel(host)
        stage.addChild(panel)
        val views = panel.content.children
        val progressBar = views[1] as ProgressBar
        val retryButton = views[2] as Button2
        assertTrue(panel.isVisible)
        assertTrue(retryButton.isVisible)
        assertFalse(progressBar.isVisible)
        assertFalse(part.isPreloaded)
        assertTrue(ShadowLog.getLogs().none { "not running" in it.msg })

        // Online, the panel loads again on its own a second later (the part's failed preload
        // included), and again after that load's failure; the error stays shown with Retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, loads)
        assertEquals(2, preloads)
        assertTrue(part.isPreloaded)
        repeat(60) { if (loads < 3) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(3, loads)
        assertTrue(retryButton.isVisible)

        // The retry loads again, and the panel follows that load.
        retryButton.actionEvent.dispatch(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, loads)
        assertEquals(2, preloads)
        assertTrue(part.isPreloaded)
        assertFalse(panel.isVisible)
    }

    /** The stage's skins give the panel its rounded background, behind the loading message. */
    @Test
    fun theStageSkinsGiveThePanelItsBackground() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val renderer = Renderer()
        val stage = AssetHub(renderer)
        // the regions that the skins cut their backgrounds from, and those the panel shows
        val regions = listOf("reserved", "reload", "round-rect", "round-tab", "round-tab-inverted", "live-button-up", "time-stripe-round").map { id ->
            object : AtlasData.Region {
                override fun name() = id
                override fun left() = "0"
                override fun top() = "0"
                override fun width() = "64"
                override fun height() = "64"
                override fun splitX(): String? = null
                override fun splitY(): String? = null
            }
        }
        val textures = renderer.spriteBatch
        val texture = Texture(textures, GLES20.GL_TEXTURE_2D).also { textures.add(it) }
        stage.registerAtlas(TextureAtlas(texture, object : AtlasData {
            override fun regionCount() = regions.size
            override fun region(i: Int) = regions[i]
        }))
        stage.sceneTracker.setRenderConfig(ControlSkins(stage.uiManager))
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), SoundManager())
        context.isIntroAnimationDisabled = true
        YoModel.locationManager.liveTimer = DelayTimer(60000L)
        val host = LandscapeHost(context)
        stage.addChild(host)
        // a landscape whose load fails, so that the panel shows its message
        val landscape = object : Landscape() {
            override fun doLoad(parent: CompositeTask) {
                parent.add(object : Task2() {
                    override fun doStart() = errorFinish(RsError("error", "offline"))
                })
            }
        }
        landscape.initialize(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest().apply { name = "Test" } })
        host.setLandscape(landscape)
        landscape.startTask(landscape.createLoadTask())
        shadowOf(Looper.getMainLooper()).idle()
        val panel = LandscapePanel(host)
        stage.addChild(panel)
        assertTrue(panel.isVisible)
        assertNotNull(panel.defaultSkin)
        assertSame(panel.defaultSkin, panel.skin)
    }

    @Test
    fun aPanelTakenOffTheStageWhileOfflineLetsTheNetworkComeBack() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val network = shadowOf(AppContext.application.getSystemService(ConnectivityManager::class.java))
        val renderer = Renderer()
        val stage = AssetHub(renderer)
        val regions = listOf("reserved", "reload").map { id ->
            object : AtlasData.Region {
                override fun name() = id
                override fun left() = "0"
                override fun top() = "0"
                override fun width() = "256"
                override fun height() = "256"
                override fun splitX(): String? = null
                override fun splitY(): String? = null
            }
        }
        val textures = renderer.spriteBatch
        val texture = Texture(textures, GLES20.GL_TEXTURE_2D).also { textures.add(it) }
        stage.registerAtlas(TextureAtlas(texture, object : AtlasData {
            override fun regionCount() = regions.size
            override fun region(i: Int) = regions[i]
        }))
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), SoundManager())
        context.isIntroAnimationDisabled = true
        YoModel.locationManager.liveTimer = DelayTimer(60000L)
        val host = LandscapeHost(context)
        stage.addChild(host)
        // a landscape whose every load fails, here while the device is offline
        val landscape = object : Landscape() {
            override fun doLoad(parent: CompositeTask) {
                parent.add(object : Task2() {
                    override fun doStart() = errorFinish(RsError("error", "offline"))
                })
            }
        }
        landscape.initialize(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest().apply { name = "Test" } })
        host.setLandscape(landscape)
        network.setDefaultNetworkActive(false)
        landscape.startTask(landscape.createLoadTask())
        shadowOf(Looper.getMainLooper()).idle()
        val panel = LandscapePanel(host)
        stage.addChild(panel)
        assertTrue(panel.isVisible)

        // The panel leaves the stage before the network comes back; the change then finds no panel
        // waiting for it.
        stage.removeChild(panel)
        network.setDefaultNetworkActive(true)
        NetworkMonitor.networkChangedEvent.dispatch(null)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
