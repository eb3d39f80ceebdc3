/*
 * Runs the location info worker with a resolved id and a client item. It polls the worker's future
 * while idling the main looper until the future is done. It then expects success and the
 * location's name in the info collection. The server is given the location's JSON first, and the
 * test checks that the stored info is built from it.
 */
package yo.host.work

import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.YoServerStub

/** The location-info worker starts the host, asks the server for a location's info and keeps it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class DownloadLocationInfoWorkerTest {
    /**
     * The test sets the server URL from it, and tearDown closes it and clears the URL.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    @Test
    fun locationInfoIsDownloadedAndStored() {
        System.setProperty("yo.serverUrl", server.url)
        // The third argument is the JSON the server returns for this id; the name checked at the
        // end comes from its "name" field.
        server.putLocation("2988507", "Paris",
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}""", 48.85, 2.35)
        // The worker reads the "resolvedId" and "clientItem" input keys.
        val data = Data.Builder().putString("resolvedId", "2988507").putString("clientItem", "widget").build()
        val result = TestListenableWorkerBuilder<DownloadLocationInfoWorker>(RuntimeEnvironment.getApplication())
            .setInputData(data).build().startWork()
        // `startWork` returns a future. The loop waits up to 20 seconds for it, idling the main
        // looper and sleeping 20 ms between checks.
        val end = System.currentTimeMillis() + 20000
        while (!result.isDone) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(ListenableWorker.Result.success(), result.get())
        // The info is expected to be stored under the same id that was passed as "resolvedId".
        assertEquals("Paris", LocationInfoCollection.get("2988507").getName())
    }
}
