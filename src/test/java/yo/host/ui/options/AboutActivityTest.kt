/*
 * Builds the About screen as the settings hub would start it, with a server URL set, and checks
 * its web page and the page's JavaScript bridge. The test waits for the web view and reads what
 * was loaded into it through Robolectric's WebView shadow. It calls the bridge by reflection, as
 * the page's script would. It then checks that the debug flag written to the options has flipped.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import rs.lib.mp.json.JsonHelper
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AboutActivityTest {
    /**
     * The property is set from this server's URL in the test and cleared in tearDown, so the next
     * test does not see a closed server.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls for up to 20 seconds; each pass idles the main looper so posted work runs, then sleeps
     * 20 ms so background threads can move on. `check` throws "timed out" once the time is up.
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
     * Opened as the hub opens it, the About screen loads its page; the page's debug call toggles
     * debug mode in the options and closes the screen.
     */
    @Test
    fun thePageLoadsAndItsBridgeTogglesDebugMode() {
        System.setProperty("yo.serverUrl", server.url)
        val intent = Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val activity = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<WebView>(R.id.web_content) != null }
        val web = Shadow.extract<ShadowWebView>(activity.findViewById<WebView>(R.id.web_content))
        // The loaded HTML must call the bridge for the version, which ties the page to the
        // "javaApi" interface read next.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("javaApi.getBuildVersion()"))

        // The interface is typed `Any`, so its methods are reached through reflection.
        val bridge: Any = web.getJavascriptInterface("javaApi")
        // The page shows the build's version (the manifest's)
        assertEquals("2.31.3", bridge.javaClass.getMethod("getBuildVersion").invoke(bridge))
        // The value is read first so the test holds whatever debug mode the options start in.
        val before = DebugOptions.isDebugMode
        bridge.javaClass.getMethod("enableDebug").invoke(bridge)
        // Idling lets the work that the bridge posts run, which includes finishing the activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        val saved = JsonHelper.getObject(YoModel.options.writeJson(), "debug")
        // The saved flag is under "debug"."on"; a missing key reads as false.
        assertEquals(!before, JsonHelper.getBooleanOr(saved, "on", false))
    }
}
