package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.YoServer
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCardActivityTest {
    private val server = YoServerStub()
    private val landscapes = LandscapeServerStub()

    @After
    fun tearDown() {
        server.close()
        landscapes.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.landscapeServerUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * J11: in the organizer, the current landscape's properties open its card with the organizer's
     * location; a like there reaches the landscape server, and Open hands the landscape back
     * through the organizer, which keeps it for the location.
     */
    @Test
    fun theCurrentLandscapesCardIsLikedAndPicked() {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapes.url)
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val home = YoModel.locationManager.resolveHomeId()
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity::class.java)
            .putExtra("locationId", home).putExtra("selectedLandscapeId", "com.yowindow.town")
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, intent).setup().get()
        waitFor { find(organizer.findViewById(R.id.categories_list), "Town") != null }
        var row = find(organizer.findViewById(R.id.categories_list), "Town")!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        organizer.findViewById<View>(1).performClick()

        val started = shadowOf(organizer).nextStartedActivityForResult
        assertEquals(LocationInfoCollection.get(home).id, started.intent.getStringExtra("locationId"))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        waitFor { card.findViewById<View>(R.id.like_button) != null }
        card.findViewById<View>(R.id.like_button).performClick()
        waitFor { landscapes.getLikes("com.yowindow.town").isNotEmpty() }
        assertEquals(listOf(YoServer.clientId), landscapes.getLikes("com.yowindow.town"))

        card.findViewById<View>(R.id.button).performClick()
        shadowOf(organizer).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals("com.yowindow.town", LocationInfoCollection.get(home).getLandscapeId())
    }
}
