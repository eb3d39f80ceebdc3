package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.state2.AppServices
import core.AppHolder
import network.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationPermissionRationaleActivityTest {
    private fun open(group: String): LocationPermissionRationaleActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPermissionRationaleActivity::class.java)
            .putExtra("android.intent.extra.PERMISSION_GROUP_NAME", group)
        val activity = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Opened for the location group, the screen says why location is needed; for another group
     * it shows no text.
     */
    @Test
    fun explainsOnlyTheLocationGroup() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        // as the app's start does
        AppServices.ongoingNotificationController = NetworkMonitor()
        val location = open(Manifest.permission_group.LOCATION)
        assertEquals(View.VISIBLE, location.findViewById<TextView>(R.id.text1).visibility)
        assertEquals(View.VISIBLE, location.findViewById<TextView>(R.id.text2).visibility)

        val camera = open(Manifest.permission_group.CAMERA)
        assertEquals(View.GONE, camera.findViewById<TextView>(R.id.text1).visibility)
        assertEquals(View.GONE, camera.findViewById<TextView>(R.id.text2).visibility)
    }
}
