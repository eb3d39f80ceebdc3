/*
 * Puts two cities into the shared location model as recents, then hosts the TV navigation fragment
 * in an activity. Its content group shows home at child 0 and the recents in order from child 1.
 * Each menu action is checked on both the labels and the manager's recent list, and a click hands
 * the picked id to the fragment's listener.
 */
package yo.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.json.JsonHelper
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class NavigationFragmentTest {
    /**
     * Registers a location parsed from JSON with the given id and name. The recents below refer to
     * it as gn: plus that id.
     */
    private fun city(id: String, name: String) = LocationInfoCollection.put(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
        """{"id":"$id","name":"$name","path":"Europe","latitude":50.0,"longitude":1.0,"e_time_zone":"1"}"""
    ))))

    /**
     * The TV side navigation lists home first, then the recent locations; the menu moves a recent
     * location down and deletes it, while home keeps its place, and picking a label hands its id on.
     */
    @Test
    fun menuMovesAndDeletesRecentLocationsBelowHome() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        city("2988507", "Paris")
        city("2643743", "London")
        val manager = YoModel.locationManager
        // The manager is reached through the shared YoModel, so old recents are cleared first.
        manager.clearRecents()
        manager.addRecents(listOf("gn:2988507", "gn:2643743"), false)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = NavigationFragment()
        var picked: String? = null
        fragment.listener = NavigationFragment.Listener { picked = it }
        // commitNow attaches the fragment at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val content = fragment.requireView().findViewById<ViewGroup>(R.id.navigation_content)
        // The first label is home, whatever its name; the recent locations follow.
        fun labels() = (1 until content.childCount).map { (content.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Paris", "London"), labels())

        content.getChildAt(1).requestFocus()
        val menu = fragment.requireView().findViewById<LocationMenuView>(R.id.location_menu)
        menu.downButton.performClick()
        assertEquals(listOf("London", "Paris"), labels())
        assertEquals(listOf("gn:2643743", "gn:2988507"), manager.recentLocations)

        // Paris stays focused after its move, so it is the one deleted.
        menu.deleteButton.performClick()
        assertEquals(listOf("London"), labels())
        assertEquals(listOf("gn:2643743"), manager.recentLocations)

        content.getChildAt(1).performClick()
        assertEquals("gn:2643743", picked)
        // After a pick, focus goes back to home's label.
        assertEquals(content.getChildAt(0), fragment.focusTarget)
    }
}
