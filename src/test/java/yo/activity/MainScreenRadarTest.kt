package yo.activity

import android.graphics.Bitmap
import android.view.View
import app.core2.KeyValueStore
import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.landscape.MainFragment
import app.onboarding.WelcomeGuide
import app.radar.RadarFragment
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.task.Task2
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.radar.view.RadarTimeControlBar
import yo.stub.RadarTileServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenRadarTest {
    /** The remote config: the radar account. */
    private class Config(private val values: Map<String, String>) : KeyValueStore {
        override fun setEnabled(enabled: Boolean) {}
        override fun createTask(timeoutMs: Long): Task2 = throw UnsupportedOperationException()
        override fun contains(key: String) = values.containsKey(key)
        override fun getLong(key: String) = values[key]?.toLong() ?: 0L
        override fun getString(key: String) = values[key]
        override fun clear() {}
    }

    /**
     * From the main screen: the radar button shows the radar of the home (Oxford); the frames
     * of the radar server's capabilities are on the time line, their tiles come from the server,
     * and Play moves to the next frame once its tiles are in. The weather cells of the frames are
     * asked for once and shown above them. Back closes the radar and its map, and files nothing.
     * Before the server has frames, Play does nothing. A new install that has done the intro
     * guides is offered the radar button at the start, in a tooltip that highlights the button
     * until a tap on it opens the radar.
     */
    @Test
    fun radarButtonShowsTheServersFramesAndPlayMovesThroughThem() = MainScreen().use { screen ->
        val radar = RadarTileServerStub()
        screen.loadModel()
        fun encode(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        YoModel.remoteConfig = YoRemoteConfig(Config(mapOf("network_id_new" to encode("radar-user"), "content_provider_id_new" to encode("secret"), "show_radar_button" to "true")))
        var homeSet = false
        workerThread.post { YoModel.locationManager.setFixedHomeId(YoModel.locationManager.resolveHomeId()); homeSet = true }
        screen.waitFor { homeSet }
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.isTutorialInspectorComplete = true
        GeneralOptions.markFeatureSeen(WelcomeGuide.FEATURE_ID)
        GeneralOptions.wasLandscapeButtonTapped = true
        screen.start()
        YoModel.radar.authenticationData = null
        radar.setAccount("radar-user", "secret")
        DebugOptions.mapServerUrl = radar.url
        val button = screen.win.glView.hud.radarButton
        screen.waitFor { screen.onGl { (button.skin as AlphaSkin).isHighlighted } }
        // With no frames, while a slow server's capabilities load and once it has none, Play does
        // nothing: no crash, no playback.
        radar.setCapabilitiesDelay(1000)
        val fragment = { screen.activity.supportFragmentManager.fragments.filterIsInstance<RadarFragment>().firstOrNull() }
        tap(screen.win.glThread, button, screen::waitFor)
        screen.waitFor { fragment()?.controller != null }
        val loadingPlay = fragment()!!.requireView().findViewById<RadarTimeControlBar>(R.id.time_control_bar).playButton
        assertFalse(loadingPlay.isEnabled)
        loadingPlay.performClick()
        screen.waitFor { fragment()?.controller?.timeMomentsList?.isEmpty() == true }
        assertFalse(fragment()!!.controller!!.isPlaying)
        screen.waitFor { !screen.onGl { (button.skin as AlphaSkin).isHighlighted } }
        screen.activity.onBackPressed()
        screen.waitFor { fragment() == null }
        // Radar (layer 5) and the forecast (22) at 10:00 (now) to 13:00; every zoom-4 tile served.
        val times = (10..13).map { "2026-12-13T$it:00:00" }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        radar.setCapabilities("""{"images":[${listOf(5, 22).joinToString(",") { layer ->
            for (time in times) for (x in 0..15) for (y in 0..15) radar.putTile(4, x, y, time + "Z", layer, png)
            """{"id":$layer,"title":"l","times":{"updated":"x","current":0,"available":[${times.joinToString(",") { "\"$it\"" }}]},
               "extent":{"minLat":-85,"maxLat":85,"minLon":-180,"maxLon":180,"minZoom":4,"maxZoom":10}}"""
        }}]}""")

        screen.win.eventBus.onRadarButtonClick()
        screen.waitFor { (fragment()?.controller?.timeMomentsList?.size ?: 0) > 1 }
        val controller = fragment()!!.controller!!
        assertEquals(listOf("10:00", "12:00"), controller.timeMomentsList.map { it.label.substring(11, 16) })
        val bar = fragment()!!.requireView().findViewById<RadarTimeControlBar>(R.id.time_control_bar)
        screen.waitFor { radar.tileRequestCount > 0 && bar.timeLineSeekBar.seekBarWithLabel.seekBar.max == 1 }

        val frames = mutableListOf<Int>()
        controller.frameSignal.add { frames.add(it!!) }
        assertTrue(bar.playButton.isEnabled)
        bar.playButton.performClick()
        screen.waitFor { 1 in frames }
        assertTrue(controller.isPlaying)
        // The tiles' loads dispatch the capabilities again: the cells (current and forecast) are
        // asked for once for these frames, and the time line shows them.
        screen.waitFor { bar.timeLineSeekBar.weatherCellsBar.visibility == View.VISIBLE }
        assertEquals(2, ShadowLog.getLogs().count { "JsonDownloadTask.load()" in it.msg && "citem=radar" in it.msg })

        // Opened again, with the frames' tiles cached (no tile load): the time line gets the frames.
        screen.activity.onBackPressed()
        screen.waitFor { fragment() == null }
        screen.win.eventBus.onRadarButtonClick()
        screen.waitFor { fragment()?.view?.findViewById<RadarTimeControlBar>(R.id.time_control_bar)?.playButton?.isEnabled == true }

        // Back closes the radar with its map: the main screen shows again.
        screen.activity.onBackPressed()
        screen.waitFor { fragment() == null }
        assertEquals(listOf(MainFragment::class.java), screen.activity.supportFragmentManager.fragments.map { it.javaClass })
        assertTrue(screen.activity.findViewById<View>(R.id.map) == null)
        assertTrue(screen.activity.supportFragmentManager.fragments.single().requireView().isAttachedToWindow)
        assertTrue(ShadowLog.getLogs().none { "already finished" in "${it.throwable}" })
        // With no map server address (remote config not fetched) the time line shows its error
        // and no controller is built; Back closes it, nothing thrown or filed.
        DebugOptions.mapServerUrl = null
        val filed = { ShadowLog.getLogs().count { "MpCrashlytics" in it.msg } }
        val filedBefore = filed()
        screen.win.eventBus.onRadarButtonClick()
        screen.waitFor { fragment()?.view?.findViewById<View>(R.id.retry)?.visibility == View.VISIBLE }
        assertNull(fragment()!!.controller)
        // Retry once the address has come builds the radar's frames.
        DebugOptions.mapServerUrl = radar.url
        fragment()!!.requireView().findViewById<View>(R.id.retry).performClick()
        screen.waitFor { fragment()!!.controller != null }
        screen.activity.onBackPressed()
        screen.waitFor { fragment() == null }
        assertEquals(filedBefore, filed())
        radar.close()
    }
}
