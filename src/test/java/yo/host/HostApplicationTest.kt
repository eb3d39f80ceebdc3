/*
 * Starts the host that HostApplication creates, points it at a local server stub through a system
 * property, and waits on the main looper for the model-load callback. It then checks the loaded
 * location model.
 */
package yo.host

import android.os.Looper
import app.core.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class HostApplicationTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        // The property is JVM-wide, so it is cleared to keep later tests from reaching a closed
        // stub.
        System.clearProperty("yo.serverUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The application creates the host on start; the host's model load reads the options, loads
     * the model and hands the host its location model, with the home location selected.
     */
    @Test
    fun theApplicationCreatesTheHostAndItsModelLoads() {
        // The property is set before the host's model is loaded here.
        System.setProperty("yo.serverUrl", server.url)
        val host = AppHost.getInstance()
        assertSame(RuntimeEnvironment.getApplication(), host.context)
        var loaded = false
        // The callback arrives through the main looper, which waitFor keeps idling.
        host.startModelLoad { loaded = true }
        waitFor { loaded }
        assertTrue(host.isModelLoaded)
        val locationManager = host.model.locationManager
        // resolveId turns the stored selection into a concrete id, so equality with the home id
        // means home is selected.
        assertEquals(locationManager.resolveHomeId(), locationManager.resolveId(locationManager.selectedId))
        assertTrue(LocationInfoCollection.getOrNull(locationManager.resolveHomeId()) != null)
    }
}
