/*
 * Resolves the system's view-permission-usage intent for the location group through the package
 * manager, launches whatever activity the manifest maps it to, and polls the main looper until
 * that activity's model-driven text arrives. Only then are the explanation text and the toolbar's
 * up button checked, so the checks never run against a screen that is still loading.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.HostApplication

/**
 * The system's permission screen opens the rationale for the location group; once the model
 * is in, it shows why the location is needed, and its up arrow closes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationPermissionRationaleActivityTest {
    @Test
    fun theSystemOpensTheLocationRationale() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, Manifest.permission_group.LOCATION)
        // resolveActivity returns null when no manifest entry accepts the action, category and
        // extra, and checkNotNull fails right here instead of at a later dereference.
        val target = checkNotNull(app.packageManager.resolveActivity(intent, 0)).activityInfo
        assertEquals(LocationPermissionRationaleActivity::class.java.name, target.name)

        // setClassName makes the intent explicit while keeping its action and extras, so the
        // activity is built with what the system would hand it.
        val activity = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java,
            intent.setClassName(app, target.name)).setup().get()
        val end = System.currentTimeMillis() + 20000
        // text2 is filled only after an asynchronous load. Each pass runs the main looper's posted
        // work and sleeps 20 ms for background threads, and the test fails after 20 s.
        while (activity.findViewById<TextView>(R.id.text2)?.text.isNullOrEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.text1).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.text1).text.isNotEmpty())
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // single() fails unless exactly one ImageButton sits directly in the toolbar, so the
        // lookup assumes the navigation button is the only one.
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }
        shadowOf(up).checkedPerformClick()
        assertTrue(activity.isFinishing)
    }
}
