/*
 * Opens LandscapeCardDialogActivity for the built-in village landscape at a location that the test
 * registers directly in LocationInfoCollection. It checks the title and menu, the result the Open
 * button returns, the binding choice carried back, and the comments loaded from a stub. openCard
 * fills in the app-wide objects the card uses before building the activity, then waits until the
 * like button exists. The comments test reaches the CommentsAdapter as the second adapter of the
 * list's ConcatAdapter.
 */
package landscape.card

import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.download.HttpClientHolder
import app.listener.MessageAdapter
import comments.CommentsAdapter
import env.Settings
import okhttp3.OkHttpClient
import yo.stub.CommentsServerStub
import app.core2.AppContext
import app.organizer.LandscapeViewItem
import app.state2.AppServices
import com.squareup.picasso.Picasso
import core.AppHolder
import network.OngoingNotificationServiceController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.json.JsonHelper
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeCardFragmentTest {
    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 15 s, idling the main looper every 20 ms.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun openCard(isGeoLocation: Boolean = false): LandscapeCardDialogActivity {
        AppContext.application = RuntimeEnvironment.getApplication()
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        AppServices.ongoingNotificationController = OngoingNotificationServiceController()
        NativeLandscapeInfos.load()
        // Robolectric starts no content providers, so Picasso gets the context that its provider would give it.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        // The location id 2640729 is the same one passed as the locationId extra below.
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"e_time_zone":"0"}"""
        ))))
        val item = LandscapeViewItem("native", "com.yowindow.village").apply { title = "Village" }
        // Extras: the serialized landscape item, the location id, whether the location follows its
        // user, and a bindingType of 0.
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), LandscapeCardDialogActivity::class.java)
            .putExtra("item", item.serialize())
            .putExtra("locationId", "2640729")
            .putExtra("isGeoLocation", isGeoLocation)
            .putExtra("bindingType", 0)
        val activity = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get()
        // The like button's presence is taken as the sign that the card's content has been built.
        waitFor { activity.findViewById<Button>(R.id.like_button) != null }
        return activity
    }

    /**
     * The card of a built-in landscape shows its name, a like button and the share action; its
     * Open button hands the landscape back to the organizer.
     */
    @Test
    fun cardShowsTheLandscapeWithLikeAndShare() {
        val activity = openCard()

        assertEquals("Village", activity.title)
        assertNotNull(shadowOf(activity).optionsMenu.findItem(16))

        activity.findViewById<Button>(R.id.button).performClick()
        assertTrue(activity.isFinishing)
        // Open finishes the activity with result code 10 and the landscape id as the result's data
        // string.
        assertEquals(10, shadowOf(activity).resultCode)
        assertEquals("com.yowindow.village", shadowOf(activity).resultIntent.dataString)
    }

    /**
     * For a location that follows its user, the card asks where to show the landscape; the choice
     * comes back with the selection.
     */
    @Test
    fun chosenBindingIsReturnedWithTheSelection() {
        val activity = openCard(isGeoLocation = true)
        // Tapping the binding row shows an AlertDialog list; the test picks its item at position 1
        // and expects the dialog to close.
        activity.findViewById<android.view.View>(R.id.landscape_binding).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        activity.findViewById<Button>(R.id.button).performClick()
        // The chosen index, 1, is sent back as bindingPropItem; the default of -1 would show that
        // the extra was missing.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("bindingPropItem", -1))
    }

    /**
     * The card hosts the landscape's comments: those on the server show under its header.
     */
    @Test
    fun cardShowsTheLandscapesComments() {
        val server = CommentsServerStub()
        // try/finally closes the stub and clears the property even when an assertion fails.
        try {
            AppContext.application = RuntimeEnvironment.getApplication()
            HttpClientHolder.client = OkHttpClient()
            System.setProperty("yo.commentsServerUrl", server.url)
            server.putCommenter("token-1", "u1", "Ann", false)
            server.putComment("/l/village", "root", "u1", "Lovely village")
            // This is the token registered for Ann, who wrote the seeded comment.
            Settings.putString("commenterToken", "token-1")

            val activity = openCard()
            // Index 0 of the ConcatAdapter is the card's header; the comments adapter follows it
            // at index 1.
            val comments = (activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as ConcatAdapter).adapters[1] as CommentsAdapter
            waitFor { comments.itemCount == 1 }
            assertEquals("Lovely village", (comments.getItemAt(0) as MessageAdapter).item.text.toString())
        } finally {
            server.close()
            System.clearProperty("yo.commentsServerUrl")
        }
    }
}
