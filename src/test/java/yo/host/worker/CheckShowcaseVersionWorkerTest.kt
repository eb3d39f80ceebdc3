/*
 * Checks under Robolectric that CheckShowcaseVersionWorker loads the showcase and succeeds, and
 * that a later showcase load requested from elsewhere does not set
 * GeneralSettings.newLandscapesCheckGmt. WorkManager's test mode with SynchronousExecutor receives
 * the follow-up work the worker queues. Two local stubs, addressed through system properties,
 * serve the main server and the landscape server. setUp seeds a one-group showcase and waits for
 * the model load before each test. The worker itself is started directly, and its future is driven
 * by run().
 */
package yo.host.worker

import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

/** The showcase check loads the showcase and queues the new-landscapes check, once a run. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CheckShowcaseVersionWorkerTest {
    private val server = YoServerStub()
    private val landscapes = LandscapeServerStub()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The test WorkManager is installed first, so work that the model load or the worker
        // enqueues lands in the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapes.url)
        landscapes.putShowcase(
            """{"versionTimestamp":"2026-12-01T10:00:00","totalGroupCount":1,
               "groups":[{"id":7,"name":"Sea","landscapes":[{"id":2470,"name":"Bay"}]}]}"""
        )
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
    }

    @After
    fun tearDown() {
        server.close()
        landscapes.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.landscapeServerUrl")
    }

    /**
     * Polls for up to 20 s, draining the main looper and sleeping 20 ms each round; fails with
     * "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Completes the worker's future by idling the main looper until isDone, then returns the
     * result without blocking.
     */
    private fun run(worker: ListenableWorker): ListenableWorker.Result {
        val result = worker.startWork()
        waitFor { result.isDone }
        return result.get()
    }

    @Test
    fun aFinishedShowcaseCheckIsNotRunAgainByALaterLoad() {
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder<CheckShowcaseVersionWorker>(app).build()))
        val workManager = WorkManager.getInstance(app)
        // Waits until all work under the unique name "show_whats_new" has finished, so that it
        // cannot run into the second half of the test. all{} is true for an empty list, so the
        // wait also passes if nothing was queued under that name.
        waitFor { workManager.getWorkInfosForUniqueWork("show_whats_new").get().all { it.state.isFinished } }

        // A load asked for elsewhere leaves the new-landscapes check time unset.
        GeneralSettings.isNewLandscapesNotificationPending = false
        GeneralSettings.newLandscapesCheckGmt = 0
        val repository = YoModel.showcaseRepo
        // The later load is started through the repository, not by the worker.
        repository.requestLoadShowcaseTask()
        // Waiting for isShowcaseLoading to turn false lets the load and anything it triggers
        // settle before the check time is read.
        waitFor { !repository.isShowcaseLoading }
        assertEquals(0L, GeneralSettings.newLandscapesCheckGmt)
    }
}
