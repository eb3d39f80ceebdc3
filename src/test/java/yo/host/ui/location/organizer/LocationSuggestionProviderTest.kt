/*
 * Checks that the app's search suggestion provider, queried through the content resolver, turns
 * the server's place matches into cursor rows. The test fills a server with three places, points
 * the location server URL at it, and reads the cursor. It expects the first column to hold the id
 * without its prefix and the third column to hold the region.
 */
package yo.host.ui.location.organizer

import android.net.Uri
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.server.YoServer
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
class LocationSuggestionProviderTest {
    /**
     * Any text is appended to the suggestion path as is, with no encoding; a null cursor fails the
     * test through the `!!`.
     */
    private fun query(text: String) = RuntimeEnvironment.getApplication().contentResolver.query(
        Uri.parse("content://yo.app.location.globalsuggestions/search_suggest_query/$text"), null, null, null, null
    )!!

    /**
     * The system search asks the registered provider; it gets the server's places that match the
     * typed text, each with its region, and short texts are not searched.
     */
    @Test
    fun suggestsThePlacesTheServerFinds() {
        // Sets the application before the provider is queried.
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        val server = YoServerStub()
        server.putLocation("gn:2988507", "Paris", "{}", 48.85, 2.35)
        server.putLocation("gn:4717560", "Paris, Texas, United States", "{}", 33.66, -95.55)
        server.putLocation("gn:2643743", "London", "{}", 51.5, -0.12)
        // Must be set after the places are added and before the first query, so the provider asks
        // this server.
        YoServer.locationServerUrl = server.getUrl()

        // "Par" matches both Paris entries but not London, so two rows are expected.
        val cursor = query("Par")
        assertEquals(2, cursor.count)
        cursor.moveToPosition(1)
        // The place is stored as "gn:4717560", but the row is expected to hold only the part after
        // the colon.
        assertEquals("4717560", cursor.getString(0))
        assertEquals("Texas, United States", cursor.getString(2))

        // A two-letter query gives an empty cursor while three letters do not, so the length cut
        // sits between two and three.
        assertEquals(0, query("Pa").count)
    }
}
