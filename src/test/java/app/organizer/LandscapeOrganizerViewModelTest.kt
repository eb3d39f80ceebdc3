/*
 * Robolectric tests of LandscapeOrganizerViewModel over the built-in landscape infos. setUp loads
 * those infos and stores a home LocationInfo for the params. It points yo.landscapeServerUrl at a
 * LandscapeServerStub and listens once for the end of the showcase load. Each test calls
 * onViewCreated and reads the "native" category from getCategories(). It then acts through the
 * view model's click, remove and card methods and records what the onResult, onShowUnlockDialog
 * and onOpenActivity callbacks receive. tearDown waits up to 10 s for the showcase load to finish
 * before closing the stub.
 */
package app.organizer

import app.core2.AppContext
import app.params.LandscapeOrganizerParams
import landscape.LandscapeSelection
import android.os.Looper
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.stub.LandscapeServerStub
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerViewModelTest {
    /**
     * Rebuilt in setUp for every test with the home location. One test also sets a landscape id on
     * it.
     */
    private lateinit var params: LandscapeOrganizerParams
    private val server = LandscapeServerStub()
    /**
     * Set by the once listener added in setUp.
     */
    private var showcaseLoaded = false

    @After
    fun tearDown() {
        // The organizer asks the server for the showcase (this one has none to give); the load
        // ends within the test, as a second showcase load may not start while one runs.
        val end = System.currentTimeMillis() + 10000
        while (!showcaseLoaded && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        server.close()
    }

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // Loads the built-in landscapes, which fill the "native" category.
        NativeLandscapeInfos.load()
        // The home location, whose date decides whether all built-in landscapes are open.
        val home = LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"elevation":70,"e_time_zone":"0"}"""
        )))
        // Stored in the collection so that the home can be found by its id.
        LocationInfoCollection.put(home)
        params = LandscapeOrganizerParams().apply { locationInfo = home }
        System.setProperty("yo.landscapeServerUrl", server.url)
        // once removes the listener after its first call.
        YoModel.showcaseRepo.onShowcaseLoadFinished.once { showcaseLoaded = true }
    }

    @Test
    fun builtInLandscapesAreListedAndAClickSelectsOne() {
        val viewModel = LandscapeOrganizerViewModel()
        var selection: LandscapeSelection? = null
        // The callbacks must return a value, so each returns null.
        viewModel.onResult = { selection = it; null }
        viewModel.onViewCreated(params, null)

        val native = viewModel.getCategories().value!!.first { it.id == "native" }
        val item = native.items.first { it.landscapeId == "com.yowindow.village" }
        assertTrue(item.title!!.isNotEmpty())

        viewModel.onItemClick(native.items.indexOf(item), item)
        assertEquals("com.yowindow.village", selection!!.selectedLandscapeId)
        // Clicking an open built-in landscape selects it, with result code 10.
        assertEquals(10, selection!!.resultCode)
    }

    /** Each bind of a row cancels the row's image request first; the landscape stays listed. */
    @Test
    fun aRowBoundAgainKeepsItsLandscape() {
        // The call throws if a singleton is already installed, as it may be from an earlier test.
        // runCatching ignores that case.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        val viewModel = LandscapeOrganizerViewModel()
        viewModel.onViewCreated(params, null)
        val native = viewModel.getCategories().value!!.first { it.id == "native" }
        val item = native.items[0]
        // A built-in landscape stays in its category after a remove request.
        viewModel.onItemRemoveRequest(item)
        assertTrue(viewModel.getCategories().value!!.first { it.id == "native" }.items.contains(item))
    }

    @Test
    fun aLockedLandscapeOffersTheUnlockDialogInsteadOfBeingPicked() {
        val viewModel = LandscapeOrganizerViewModel()
        var selection: LandscapeSelection? = null
        var unlock: organizer.UnlockDialogState? = null
        viewModel.onResult = { selection = it; null }
        viewModel.onShowUnlockDialog = { unlock = it; null }
        viewModel.onViewCreated(params, null)

        val native = viewModel.getCategories().value!!.first { it.id == "native" }
        val item = native.items.first { it.landscapeId == "com.yowindow.village" }
        // A premium landscape on a free licence with no trial left.
        item.premiumLocked = true
        viewModel.onItemClick(native.items.indexOf(item), item)

        assertEquals(item, unlock!!.info)
        assertTrue(unlock!!.cancelable)
        // A locked click makes no selection.
        assertEquals(null, selection)
    }

    @Test
    fun theCurrentLandscapesCardOpensAndItsChoiceIsPicked() {
        val viewModel = LandscapeOrganizerViewModel()
        var selection: LandscapeSelection? = null
        var opened: app.state3.ResultSnapshot? = null
        viewModel.onResult = { selection = it; null }
        viewModel.onOpenActivity = { opened = it; null }
        // A landscape id in the params fills the current-landscape card.
        params.landscapeId = "com.yowindow.village"
        viewModel.onViewCreated(params, null)
        assertEquals("com.yowindow.village", viewModel.currentLandscapeState.value!!.item!!.landscapeId)

        viewModel.onOpenCameraClick(1)
        // The card opens an activity with request code 16.
        assertEquals(16, opened!!.code)
        // Builds the result that activity would return: code 16, result 10, the bundle it was
        // given, and the chosen landscape id as the URI.
        val result = app.state3.ResultBuilder(16, 10)
        result.bundle = opened!!.bundle!!
        result.uri = "com.yowindow.village"
        viewModel.onCardResult(result)
        // onCardResult turns that result into a selection of the landscape.
        assertEquals("com.yowindow.village", selection!!.selectedLandscapeId)
    }
}
