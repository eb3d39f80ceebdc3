package app.download

import app.core2.AppContext
import app.core2.workerThread
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class FileDownloadTaskTest {
    @get:Rule
    val dir = TemporaryFolder()

    private val server = MockWebServer()

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Runs the download on the worker thread, where the network tasks live, and waits for its end.
     */
    private fun download(path: String): FileDownloadTask {
        val task = DownloadTaskFactory.createFileDownloadTask(server.url(path).toString(), dir.root.path)
        var finished = false
        workerThread.post {
            task.onFinishSignal.add { finished = true }
            task.start()
        }
        // The worker thread is the main looper: run it until the download's answer has come back.
        val deadline = System.currentTimeMillis() + 10000
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(finished)
        return task
    }

    @Test
    fun downloadsTheFileIntoTheDirectory() {
        server.enqueue(MockResponse().setBody("landscape manifest"))
        val task = download("/files/manifest.json")
        assertTrue(task.isSuccess())
        assertEquals(File(dir.root, "manifest.json").path, task.resultFile!!.path)
        assertEquals("landscape manifest", File(task.resultFile!!.path).readText())
    }

    @Test
    fun serverErrorFailsTheTaskAndLeavesNoFile() {
        server.enqueue(MockResponse().setResponseCode(404))
        val task = download("/files/missing.json")
        assertEquals("loadError", task.error!!.id)
        assertNull(task.resultFile)
        assertFalse(File(dir.root, "missing.json").exists())
    }

    /** A text request cancelled once its server's 503 is in ends cancelled, with no error. */
    @Test
    fun cancelledTextRequestEndsQuietly() {
        server.enqueue(MockResponse().setResponseCode(503).setHeadersDelay(300, TimeUnit.MILLISECONDS))
        val task = AndroidTextTask(server.url("/cells").toString())
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        // The answer's handling waits on the worker thread (the main looper) while the task is cancelled.
        val deadline = System.currentTimeMillis() + 10000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertFalse(task.isFinished)
        task.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isCancelled)
        assertNull(task.error)
    }

    /** A text answer whose connection drops while its body is read ends the task with an error. */
    @Test
    fun textRequestCutWhileReadingFails() {
        server.enqueue(MockResponse().setBody("x".repeat(100000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val task = AndroidTextTask(server.url("/cells").toString())
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isFinished)
        assertNotNull(task.error)
    }
}
