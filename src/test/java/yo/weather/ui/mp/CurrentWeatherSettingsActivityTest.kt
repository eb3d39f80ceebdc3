package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.state2.AppServices
import core.AppHolder
import network.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.json.JsonHelper
import weather.settings.ProviderItem2
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.server.YoServer
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
class CurrentWeatherSettingsActivityTest {
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Opened for one location, the screen lists the current-weather providers; the one tapped is
     * saved as that location's provider when the user goes back.
     */
    @Test
    fun aProviderPickedForALocationIsSavedOnBack() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        AppServices.ongoingNotificationController = NetworkMonitor()
        val server = YoServerStub()
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}"""
        ))))
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity::class.java)
            .putExtra("extra_location_id", "2988507")
        val controller = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, intent)
        YoServer.instantiate(server.getUrl(), "test")
        val activity = controller.setup().get()
        waitFor { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > 2 }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        // Row 0 is the service header, the provider rows follow it.
        val holder = list.findViewHolderForAdapterPosition(2)!!
        holder.itemView.performClick()
        val picked = (list.adapter as app.providers.StationAdapter).stations[2] as ProviderItem2

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(picked.id, LocationInfoCollection.get("2988507").getProviderId("current"))
    }
}
