/*
 * Runs DownloadRandomLandscapeWorker against a local LandscapeServerStub that holds two
 * landscapes' files, with WorkManager on a synchronous executor. The test polls until the worker's
 * future is done, checks the id the random controller will show next, then marks the two queued
 * file downloads as ready to run and polls until their files land in the landscape's cache folder.
 * tearDown closes the stub and clears the server URL property, so later tests do not reach the
 * closed stub.
 */
package yo.lib.mp.model.landscape

import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.cache.InsertionOrderedMap
import app.core2.AppContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.stub.LandscapeServerStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadRandomLandscapeWorkerTest {
    /**
     * A fresh stub is made for each test method, since JUnit makes a new instance for each test.
     */
    private val server = LandscapeServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.landscapeServerUrl")
    }

    /**
     * Polls for at most 20 s, idling the main looper each round so posted callbacks run, then
     * sleeping 20 ms; check throws IllegalStateException on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun randomLandscapeIsPickedAndItsFilesDownloaded() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.application = context
        // SynchronousExecutor runs enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The server's base URL comes from this property, so requests go to the stub.
        System.setProperty("yo.landscapeServerUrl", server.url)
        // An empty map replaces the default request parameters before the worker sends any
        // request.
        LandscapeServer.defaultParams = InsertionOrderedMap()
        val photo = byteArrayOf(1, 2, 3)
        // The current landscape (the controller's default) is offered first; the server skips it
        // when the worker sends its short id.
        server.putFile("2469", "landscape.ywlj", """{"name":"Current"}""".toByteArray())
        server.putFile("4711", "landscape.ywlj", """{"name":"Dunes","horizonLevel":500}""".toByteArray())
        server.putFile("4711", "photo.jpg", photo)
        server.putFile("4711", "mask.png", byteArrayOf(4, 5))

        val worker = TestListenableWorkerBuilder<DownloadRandomLandscapeWorker>(context).build()
        // startWork returns a future; the loop below idles the looper until it completes.
        val result = worker.startWork()
        waitFor { result.isDone }
        assertEquals(ListenableWorker.Result.success(), result.get())
        // The controller knows the next landscape, and the photo and mask were fetched through
        // FileDownloadWorker into the landscape's cache folder.
        assertEquals(LandscapeServer.resolveFenneRenUrl("4711"), YoModel.landscapeManager.randomController.nextId)
        val workManager = WorkManager.getInstance(context)
        // Only enqueued work is counted: the two file downloads, photo and mask, which wait until
        // their constraints are marked as met.
        val downloads = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        assertEquals(2, downloads.size)
        downloads.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        val dir = File(LandscapeServer.resolveCachePath("4711"))
        // The files are written after the work runs, so the test polls for both before comparing
        // bytes.
        waitFor { File(dir, "photo.jpg").exists() && File(dir, "mask.png").exists() }
        assertArrayEquals(photo, File(dir, "photo.jpg").readBytes())
    }
}
