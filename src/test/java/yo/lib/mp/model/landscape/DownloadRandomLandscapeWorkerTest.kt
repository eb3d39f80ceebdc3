package yo.lib.mp.model.landscape

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import app.core2.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import yo.lib.mp.model.YoModel
import yo.stub.LandscapeServerStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadRandomLandscapeWorkerTest {
    private val server = LandscapeServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.landscapeServerUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun randomLandscapeIsPickedOnTheServerAndItsFilesDownloaded() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.application = context
        System.setProperty("yo.landscapeServerUrl", server.url)
        server.putFile("7001", "landscape.ywlj", """{"name":"Bay"}""".toByteArray())
        server.putFile("7001", "photo.jpg", byteArrayOf(1, 2, 3))
        server.putFile("7001", "mask.png", byteArrayOf(4, 5))
        // The device is online: its network is validated, as the works' network constraint needs.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        WorkManager.initialize(context, Configuration.Builder().build())
        val workManager = WorkManager.getInstance(context)

        val request = DownloadRandomLandscapeWorker.createRequestBuilder().build()
        workManager.enqueue(request)
        waitFor { workManager.getWorkInfoById(request.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get().state)
        assertEquals(LandscapeServer.resolveFenneRenUrl("7001"), YoModel.landscapeManager.randomController.nextId)

        // The photo and the mask are downloaded by works of their own.
        val dir = File(LandscapeServer.resolveCachePath("7001"))
        waitFor { File(dir, "photo.jpg").exists() && File(dir, "mask.png").exists() }
        assertEquals(3L, File(dir, "photo.jpg").length())
        assertEquals(listOf("/api/randomize_landscape", "/l/7001/landscape.ywlj"), server.requests.take(2))
    }
}
