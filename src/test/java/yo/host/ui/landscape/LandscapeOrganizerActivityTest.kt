package yo.host.ui.landscape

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
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeOrganizerActivityTest {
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

    /** The shown view whose text is the given one, scrolling the list down to it. */
    private fun find(list: RecyclerView, text: String): View? {
        fun search(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { search(v.getChildAt(it)) }
            else -> null
        }
        list.scrollToPosition(0)
        repeat(10) {
            search(list)?.let { return it }
            list.scrollBy(0, 200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    /**
     * J10: the organizer lists the showcase's groups, the one without landscapes too; a landscape
     * picked there becomes the location's landscape and comes back as the organizer's result.
     */
    @Test
    fun showcaseGroupsAreListedAndThePickIsSavedForTheLocation() {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapes.url)
        landscapes.putShowcase(
            """{"versionTimestamp":"2026-12-01T10:00:00","totalGroupCount":3,"groups":[
               {"id":7,"name":"Sea","landscapes":[{"id":2469,"name":"Bay"}]},
               {"id":8,"name":"Mountains","landscapes":[{"id":2471,"name":"Peak"}]},{"id":9,"name":"Soon","landscapes":[]}]}"""
        )
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val home = YoModel.locationManager.resolveHomeId()
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity::class.java).putExtra("locationId", home)
        val activity = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.categories_list)
        waitFor { find(list, "Soon") != null }
        assertEquals(listOf(true, true), listOf("Sea", "Mountains").map { find(list, it) != null })

        var row = find(list, "Bay")!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()

        val bay = LandscapeServer.resolveFenneRenUrl("2469")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(bay, shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId"))
        assertEquals(bay, LocationInfoCollection.get(home).getLandscapeId())
    }
}
