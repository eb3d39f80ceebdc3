/*
 * Serves a one-group showcase from a LandscapeServerStub, has LandscapeShowcaseRepository load it,
 * and checks its groups and the premium flag given to a landscape. Then the stub's showcase is
 * replaced with an empty object and a second repository reads the stored copy back from the
 * database. Each wait polls the main looper until a flag flips.
 */
package yo.lib.mp.model.landscape

import android.os.Looper
import app.core2.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.stub.LandscapeServerStub

@RunWith(RobolectricTestRunner::class)
class LoadShowcaseTaskTest {
    private val server = LandscapeServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.landscapeServerUrl")
    }

    /**
     * Polls for at most 10 s, idling the main looper and sleeping 20 ms each round.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun showcaseIsDownloadedStoredAndReadBackFromTheDatabase() {
        AppContext.application = RuntimeEnvironment.getApplication()
        System.setProperty("yo.landscapeServerUrl", server.url)
        server.putShowcase(
            """{"versionTimestamp":"2026-12-01T10:00:00","totalGroupCount":1,
               "groups":[{"id":7,"name":"Sea","isPremium":true,"landscapes":[{"id":2469,"name":"Bay"},{"id":2470,"name":"Cove"}]}]}"""
        )
        val repository = LandscapeShowcaseRepository()
        repository.requestLoadShowcaseTask()
        // Loading runs asynchronously; the repository's loading flag turning false marks the end.
        waitFor { !repository.isShowcaseLoading }
        val model = repository.showcaseModel
        assertTrue(model.isLoaded)
        assertEquals(listOf(7L), model.groups.map { it.groupId })
        // Without a landscape premium flag, only the first landscape of a premium group is free.
        val second = LandscapeInfoCollection[LandscapeServer.resolveFenneRenUrl("2470")]!!
        assertTrue(second.serverInfo!!.isPremium)

        // The showcase was written to the database: a new repository reads it without the server.
        server.putShowcase("{}")
        val cached = LandscapeShowcaseRepository()
        var read = false
        // The listener is added before the read starts, so its finish is not missed.
        cached.onReadShowcaseFinished.addFunction { read = true }
        cached.readShowcaseDatabase()
        waitFor { read && cached.showcaseModel.isLoaded }
        assertEquals("Sea", cached.showcaseModel.groups[0].serverModel.name)
    }
}
