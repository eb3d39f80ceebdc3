/*
 * Robolectric tests of ObroRioInferenceTask against a MockWebServer on the loopback address, whose
 * URL is set as yo.skyMaskServerUrl. Responses are queued in the order the task will request them.
 * status() builds a JSON task status with file id "f1", task id 7, a 20 ms time estimate, error
 * code "e1" and the given status. run() starts the task on workerThread and advances the main
 * looper in 50 ms steps until the task finishes or 10 s pass.
 */
package app.obrorio

import android.os.Looper
import app.core2.AppContext
import app.core2.workerThread
import app.download.HttpClientHolder
import java.net.InetAddress
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The sky-mask inference the photo editor starts: upload, then wait and poll while the server
 * answers with a task status, until the mask image arrives or the server reports a failure.
 */
@RunWith(RobolectricTestRunner::class)
class ObroRioInferenceTaskTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // Every test gets a new HTTP client.
        HttpClientHolder.client = OkHttpClient()
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The trailing slash is removed so that the task can append its own paths.
        System.setProperty("yo.skyMaskServerUrl", server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        System.clearProperty("yo.skyMaskServerUrl")
        server.shutdown()
    }

    private fun status(status: String) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody("""{"file_id":"f1","task_id":7,"estimated_processing_time_in_milliseconds":20,"status":"$status","error_code":"e1"}""")

    private fun run(task: ObroRioInferenceTask) {
        var finished = false
        workerThread.post {
            task.onFinishSignal.add { finished = true }
            task.start()
        }
        val deadline = System.currentTimeMillis() + 10000
        while (!finished && System.currentTimeMillis() < deadline) {
            // idleFor moves the main looper's clock forward, so waits scheduled there, such as the
            // 20 ms estimate, can elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue(finished)
    }

    @Test
    fun pollsTheServerUntilTheMaskArrives() {
        val mask = byteArrayOf(1, 2, 3)
        server.enqueue(status("processing"))
        server.enqueue(status("processing"))
        // Two "processing" statuses, then the mask as a PNG body, which the task stores as its
        // mask bytes.
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(mask)))
        val task = ObroRioInferenceTask(byteArrayOf(9, 9))
        run(task)
        assertArrayEquals(mask, task.getMaskBytes())
        assertEquals(7L, task.getTaskStatus()!!.taskParams.taskId)
        assertEquals("POST", server.takeRequest().method)
        // Requests come back in order. The upload is a POST, and the next request's path is built
        // from task_id 7 and file_id "f1".
        assertEquals("/q_sky_mask/7/f1", server.takeRequest().path)
    }

    @Test
    fun aFailedStatusEndsTheTaskWithItsErrorCode() {
        // A single "failed" status ends the task with no mask. Its error id is inferenceError, and
        // the error_code is used as the error message.
        server.enqueue(status("failed"))
        val task = ObroRioInferenceTask(byteArrayOf(9, 9))
        run(task)
        assertNull(task.getMaskBytes())
        assertEquals("inferenceError", task.error!!.id)
        assertEquals("e1", task.error!!.errorMessage)
    }
}
