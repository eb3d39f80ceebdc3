/*
 * Opens the landscape organizer with a selected landscape, opens that landscape's card from its
 * section, likes it and picks it. The card's result is fed back to the organizer by hand. Local
 * stubs serve the main, landscape and comment servers, each reached through a system property. The
 * same flow runs again for a showcase landscape, whose card must also show a comment filed on the
 * comments stub.
 */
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
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.YoServer
import yo.stub.CommentsServerStub
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCardActivityTest {
    /**
     * Each stub's url reaches the app only through a system property set in the test and cleared
     * in tearDown.
     */
    private val server = YoServerStub()
    private val landscapes = LandscapeServerStub()
    private val comments = CommentsServerStub()

    @After
    fun tearDown() {
        server.close()
        landscapes.close()
        comments.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.landscapeServerUrl")
        System.clearProperty("yo.commentsServerUrl")
    }

    /**
     * Fails after 30 s. Each pass runs queued main-looper work and sleeps 20 ms for network
     * threads.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A depth-first search that skips any view not VISIBLE together with its subtree. It returns
     * the first TextView whose text equals the given one exactly.
     */
    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** The current landscape's card, opened from its section in the organizer with the intent given. */
    private fun openCurrentCard(intent: Intent, title: String): Pair<Activity, Intent> {
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, intent).setup().get()
        val list = organizer.findViewById<RecyclerView>(R.id.categories_list)
        // A RecyclerView binds only rows near the screen, so each miss scrolls 200 px. The
        // false.also keeps the condition false while scrolling, so waitFor retries after idling.
        waitFor { find(list, title) != null || false.also { list.scrollBy(0, 200) } }
        var row = find(list, title)!!
        // Climbs from the matched text to the list's direct child, which is the clickable row.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The view with id 1 is looked up only after the section has opened on the idled looper.
        // Its click starts the card for a result.
        organizer.findViewById<View>(1).performClick()
        // Robolectric records the intent instead of starting the card, and the test builds the
        // card from it.
        val started = shadowOf(organizer).nextStartedActivityForResult.intent
        return organizer to started
    }

    /**
     * In the organizer, the current landscape's properties open its card with the organizer's
     * location; a like there reaches the landscape server, and Open hands the
     * landscape back through the organizer, which keeps it for the location. So does a showcase
     * landscape's card, whose comments are those filed under its short id.
     */
    @Test
    fun theCurrentLandscapesCardIsLikedAndPicked() {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapes.url)
        System.setProperty("yo.commentsServerUrl", comments.url)
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val home = YoModel.locationManager.resolveHomeId()
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity::class.java)
            .putExtra("locationId", home).putExtra("selectedLandscapeId", "com.yowindow.town")
        val (organizer, started) = openCurrentCard(intent, "Town")
        // The card's intent carries the same location id the organizer was opened with.
        assertEquals(LocationInfoCollection.get(home).id, started.getStringExtra("locationId"))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started).setup().get()
        // The like button exists only once the card has loaded.
        waitFor { card.findViewById<View>(R.id.like_button) != null }
        card.findViewById<View>(R.id.like_button).performClick()
        waitFor { landscapes.getLikes("com.yowindow.town").isNotEmpty() }
        // Exactly one like is recorded, under this client's id.
        assertEquals(listOf(YoServer.clientId), landscapes.getLikes("com.yowindow.town"))

        card.findViewById<View>(R.id.button).performClick()
        // Results are not routed between activities automatically, so the card's result code and
        // intent are handed to the organizer.
        shadowOf(organizer).receiveResult(started, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals("com.yowindow.town", LocationInfoCollection.get(home).getLandscapeId())

        // One showcase group containing landscape 2469, which the second card is opened for.
        landscapes.putShowcase("""{"versionTimestamp":"2026-12-01T10:00:00","totalGroupCount":1,"groups":[{"id":7,"name":"Sea","landscapes":[{"id":2469,"name":"Bay"}]}]}""")
        // The selected id, the like key and the expected saved landscape all use this resolved
        // form of 2469.
        val bay = LandscapeServer.resolveFenneRenUrl("2469")
        comments.putCommenter("token-bob", "u2", "Bob", false)
        // The comment is filed under the landscape's short path rather than the resolved id, so
        // its appearance shows the card maps one to the other.
        comments.putComment("/l/2469", "root", "u2", "Nice bay")
        val (organizer2, started2) = openCurrentCard(Intent(intent).putExtra("selectedLandscapeId", bay), "Bay")
        val card2 = Robolectric.buildActivity(LandscapeCardActivity::class.java, started2).setup().get()
        waitFor { card2.findViewById<View>(R.id.like_button) != null }
        card2.findViewById<View>(R.id.like_button).performClick()
        waitFor { landscapes.getLikes(bay).isNotEmpty() }
        val commentList = card2.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolls the comment list while waiting, as in openCurrentCard.
        waitFor { find(commentList, "Nice bay") != null || false.also { commentList.scrollBy(0, 200) } }
        card2.findViewById<View>(R.id.button).performClick()
        shadowOf(organizer2).receiveResult(started2, shadowOf(card2).resultCode, shadowOf(card2).resultIntent)
        // After the result is fed back, the location keeps the showcase landscape's resolved id.
        assertEquals(bay, LocationInfoCollection.get(home).getLandscapeId())
    }
}
