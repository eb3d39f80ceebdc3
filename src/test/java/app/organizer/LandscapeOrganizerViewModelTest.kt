package app.organizer

import android.os.Looper
import app.core2.AppContext
import app.params.LandscapeOrganizerParams
import landscape.LandscapeSelection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.stub.LandscapeServerStub

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerViewModelTest {
    private val server = LandscapeServerStub()
    private lateinit var params: LandscapeOrganizerParams

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        System.setProperty("yo.landscapeServerUrl", server.url)
        NativeLandscapeInfos.load()
        // The home location, whose date decides whether all built-in landscapes are open.
        val home = LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"elevation":70,"e_time_zone":"0"}"""
        )))
        LocationInfoCollection.put(home)
        params = LandscapeOrganizerParams().apply { locationInfo = home }
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.landscapeServerUrl")
    }

    @Test
    fun builtInAndShowcaseLandscapesAreListedAndAClickSelectsOne() {
        server.putShowcase(
            """{"versionTimestamp":"2026-12-01T10:00:00","totalGroupCount":1,
               "groups":[{"id":7,"name":"Sea","landscapes":[{"id":2469,"name":"Bay"},{"id":2470,"name":"Cove"}]}]}"""
        )
        val viewModel = LandscapeOrganizerViewModel()
        var selection: LandscapeSelection? = null
        viewModel.onResult = { selection = it; null }
        viewModel.onViewCreated(params, null)

        // The built-in landscapes are listed at once, the server's groups once the showcase loads.
        val end = System.currentTimeMillis() + 10000
        while (viewModel.getCategories().value!!.none { it.id == "7" }) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val categories = viewModel.getCategories().value!!
        assertEquals("native", categories[0].id)
        val village = categories[0].items.first { it.landscapeId == "com.yowindow.village" }
        assertTrue(village.title!!.isNotEmpty())
        val sea = categories.first { it.id == "7" }
        assertEquals("Sea", sea.title)
        assertEquals(listOf("2469", "2470"), sea.items.map { it.id })
        assertEquals(LandscapeServer.resolveFenneRenUrl("2469"), sea.items[0].landscapeId)

        viewModel.onItemClick(1, sea.items[1])
        assertEquals(LandscapeServer.resolveFenneRenUrl("2470"), selection!!.selectedLandscapeId)
        assertEquals(10, selection!!.resultCode)
    }
}
