/*
 * Exercises the radar model against a local tile server stub. The tests cover four things:
 * building time moments from served capabilities, loading a tile into a TileRepository and reading
 * it back from its cache, cutting higher-zoom tiles from a base-zoom tile, and loading with no
 * server address. setUp prepares the application, the HTTP client, the loaded options, a remote
 * config with the stub's account and the stub's URL as map server address. Each test then serves
 * capabilities or tiles, starts work and polls with waitFor. The repository reports finished tiles
 * through its listener into a synchronized list that the tests read.
 */
package app.radar2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import app.time.DateTimeUtil
import app.core2.AppContext
import app.core2.KeyValueStore
import app.download.HttpClientHolder
import app.radar.tile.TileData
import app.radar.tile.TileListener
import app.radar.tile.TileRepository
import app.state4.ForecaRequestFactory
import app.state4.RequestDispatcher
import cytenex.CyteNexClient
import cytenex.RadarTileLoader
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.Options
import yo.stub.RadarTileServerStub
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class RadarTimelineAndTilesTest {
    /**
     * A new stub for each test method, closed by tearDown.
     */
    private val server = RadarTileServerStub()

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Polls the condition, idling the main looper between checks so posted callbacks run, and
     * fails after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The remote config as the app's start gets it: the radar account and the cache timeout. */
    private class Config(private val values: Map<String, String>) : KeyValueStore {
        override fun setEnabled(enabled: Boolean) {}
        override fun createTask(timeoutMs: Long): Task2 = throw UnsupportedOperationException()
        override fun contains(key: String) = values.containsKey(key)
        override fun getLong(key: String) = values[key]?.toLong() ?: 0L
        override fun getString(key: String) = values[key]
        override fun clear() {}
    }

    private fun times(from: String, count: Int, stepMinutes: Int): List<String> {
        val start = java.time.LocalDateTime.parse(from)
        // LocalDateTime.toString drops zero seconds, so ":00" is appended. For example, from 08:00
        // with a step of 15 the third entry ends in T08:30:00.
        return (0 until count).map { start.plusMinutes((it * stepMinutes).toLong()).toString() + ":00" }
    }

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        HttpClientHolder.client = OkHttpClient()
        val options = Options()
        YoModel.options = options
        options.loadTask.start()
        waitFor { options.loadTask.isFinished }
        fun encode(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        YoModel.remoteConfig = YoRemoteConfig(Config(mapOf(
            "network_id_new" to encode("radar-user"),
            "content_provider_id_new" to encode("secret"),
            "radar_capabilities_expired_timeout_min" to "0")))
        // No token or capabilities kept from an earlier run.
        YoModel.radar.authenticationData = null
        server.setAccount("radar-user", "secret")
        DebugOptions.mapServerUrl = server.url
    }

    /**
     * Requests go through an enabled dispatcher to a loader aimed at the stub's URL. Each tile the
     * listener reports loaded is appended to ready, and load starts are ignored.
     */
    private fun repository(capabilities: CapabilitiesData, ready: MutableList<TileData>) = TileRepository(
        RequestDispatcher().apply { setEnabled(true) },
        ForecaRequestFactory(RadarTileLoader(CyteNexClient(server.url)))
    ).also {
        it.capabilities = capabilities
        it.listener = object : TileListener {
            override fun onLoaded(tile: TileData) {
                ready.add(tile)
            }

            override fun onLoadStart(params: TileParams) {}
        }
    }

    @Test
    fun radarFramesAreBuiltFromTheServersCapabilitiesAndTilesLoadFromIt() {
        // Radar every 15 minutes up to now (10:00); the 15-minute forecast from now to 16:00,
        // then one more time at 19:00.
        val radarTimes = times("2026-12-13T08:00", 9, 15)
        // Twenty-five 15-minute steps from 10:00 end at 16:00, and 19:00 follows three hours
        // later. The nine radar times end at 10:00, which is index 8.
        val forecastTimes = times("2026-12-13T10:00", 25, 15) + "2026-12-13T19:00:00"
        fun image(id: Int, available: List<String>, current: Int) =
            """{"id":$id,"title":"layer $id","times":{"updated":"x","current":$current,
               "available":[${available.joinToString(",") { "\"$it\"" }}]},
               "extent":{"minLat":30,"maxLat":70,"minLon":-20,"maxLon":40,"minZoom":4,"maxZoom":10}}"""
        // The first layer's current index 8 and the second's current index 0 both point at 10:00.
        server.setCapabilities("""{"images":[${image(5, radarTimes, 8)},${image(22, forecastTimes, 0)}]}""")

        val task = YoModel.radar.load()
        waitFor { task.isFinished }
        // The stub served capabilities, so both values are expected here; !! turns a null into a
        // test failure.
        val capabilities = task.result!!.capabilities!!.capabilitiesData

        val moments = TimeMomentBuilder.buildTimeMomentsFromCapabilities(RadarLayer.FORECA_EU_RADAR, capabilities)!!
        // Radar frames on the half hour back from now, the forecast on whole hours while it comes
        // every 15 minutes, then times at least two hours after the last frame.
        assertEquals(
            listOf("08:00", "08:30", "09:00", "09:30", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "19:00"),
            moments.map { it.label.substring(11, 16) })
        // Exactly one moment is now: index 4, the 10:00 frame where the half-hourly radar list
        // ends.
        assertEquals(listOf(4), moments.indices.filter { moments[it].isNow })
        assertEquals(RadarLayer.FORECA_EU_RADAR, moments[0].api)
        // The forecast layer begins at index 5 (11:00), so the shared 10:00 time is shown once, as
        // a radar frame.
        assertEquals(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, moments[5].api)

        val now = moments[4]
        // Four arbitrary bytes suffice because the test compares bytes, not pixels.
        val png = byteArrayOf(1, 2, 3, 4)
        // The stub holds these bytes for the tile requested below, x 8 and y 5 at zoom 4 for the
        // 10:00 frame.
        server.putTile(4, 8, 5, "2026-12-13T10:00:00Z", 5, png)
        val ready = Collections.synchronizedList(ArrayList<TileData>())
        val repository = repository(capabilities, ready)
        val params = TileParams(8, 5, 4, now, RadarLayer.FORECA_EU_RADAR)
        // getTile returns at once with a tile that is still loading; the loaded tile reaches the
        // listener later.
        assertTrue(repository.getTile(params)!!.isLoading())
        waitFor { ready.isNotEmpty() }

        assertTrue(ready[0].isLoaded())
        assertArrayEquals(png, ready[0].data)
        // Served from the cache afterwards, without another download.
        assertArrayEquals(png, repository.getTile(TileParams(8, 5, 4, now, RadarLayer.FORECA_EU_RADAR))!!.data)
        // The cached read made no second request, so the stub counts only the first.
        assertEquals(1, server.tileRequestCount)
    }

    @Test
    fun aForecastGapOfMoreThanThreeHoursShowsEachFrameOnce() {
        // The 15-minute forecast from now (10:00) to 16:00, then one more time at 20:00.
        val times = yo.lib.mp.model.radar.TimesData().apply {
            current = 0
            // The step from 16:00 to 20:00 is four hours, wider than the three-hour gap in the
            // first test.
            available = times("2026-12-13T10:00", 25, 15) + "2026-12-13T20:00:00"
        }
        val moments = TimeMomentBuilder.buildTimeMoments(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, times)
        assertEquals(
            listOf("10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "20:00"),
            moments.map { it.label.substring(11, 16) })
    }

    @Test
    fun tileOfABiggerZoomIsCutFromItsBaseZoomTile() {
        server.setCapabilities("""{"images":[{"id":5,"title":"radar","times":{"updated":"x","current":0,
            "available":["2026-12-13T11:00:00"]},
            "extent":{"minLat":30,"maxLat":70,"minLon":-20,"maxLon":40,"minZoom":4,"maxZoom":10}}]}""")
        val task = YoModel.radar.load()
        waitFor { task.isFinished }
        val now = TimeMoment(DateTimeUtil.parseDateLocal("2026-12-13T11:00:00"), RadarLayer.FORECA_EU_RADAR, true)
        // The zoom 4 tile: its top-left quarter red, the rest blue.
        val base = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        base.eraseColor(Color.BLUE)
        // Writes a 128 by 128 block of red at (0, 0) with stride 128, which is exactly the
        // top-left quarter of the 256 by 256 bitmap.
        base.setPixels(IntArray(128 * 128) { Color.RED }, 0, 128, 0, 0, 128, 128)
        // PNG is lossless and ignores the quality argument, so the red and blue survive decoding
        // exactly.
        val png = ByteArrayOutputStream().also { base.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.putTile(4, 8, 5, "2026-12-13T11:00:00Z", 5, png)
        val ready = Collections.synchronizedList(ArrayList<TileData>())
        val repository = repository(task.result!!.capabilities!!.capabilitiesData, ready)

        // At zoom 5, tile (16, 10) is the top-left quarter of (8, 5) and (17, 11) its bottom-right.
        repository.getTile(TileParams(16, 10, 5, now, RadarLayer.FORECA_EU_RADAR))
        repository.getTile(TileParams(17, 11, 5, now, RadarLayer.FORECA_EU_RADAR))
        // The list is counted while holding its lock because the listener may be adding to it at
        // the same time.
        waitFor { synchronized(ready) { ready.count { it.params.zoom == 5 } } == 2 }

        fun colorOf(x: Int): Int {
            val tile = ready.first { it.params.zoom == 5 && it.params.x == x }
            assertTrue(tile.isLoaded())
            // Samples one inner pixel. A tile cut from a single-colour quarter is expected to be
            // that colour.
            return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size).getPixel(200, 200)
        }
        assertEquals(Color.RED, colorOf(16))
        assertEquals(Color.BLUE, colorOf(17))
        // One download, of the base zoom tile.
        assertEquals(1, server.tileRequestCount)
    }

    @Test
    fun aLoadWithNoRadarServerAddressFinishesWithoutCapabilities() {
        // Neither the remote config nor the debug options name the radar server.
        DebugOptions.mapServerUrl = null
        val task = YoModel.radar.load()
        waitFor { task.isFinished }
        // With no server address, the load still finishes, but with a null result instead of
        // capabilities.
        assertNull(task.result)
    }
}
