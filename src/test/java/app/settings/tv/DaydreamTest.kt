package app.settings.tv

import android.content.ComponentName
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.HostApplication
import yo.tv.TvActivity
import yo.tv.TvHostFragment

/**
 * In the TV scene the settings button opens the TV settings; their Daydream row opens the
 * system's Daydream settings; the Daydream help page shows how to get there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class DaydreamTest {
    @Test
    fun theDaydreamRowOpensTheSystemDaydreamSettings() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        fun scene() = (activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as? TvHostFragment)?.tvFragment
        val end = System.currentTimeMillis() + 30000
        while (scene()?.windowHost == null) {
            check(System.currentTimeMillis() < end) { "no TV scene" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        scene()!!.tvController.openSettings()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        settings.onGuidedActionClicked(settings.findActionById(1))
        assertEquals(
            ComponentName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity"),
            shadowOf(activity).nextStartedActivity.component
        )

        // Where that launch fails, the help page tells the way there, with the two icons in its text.
        GuidedStepSupportFragment.add(activity.supportFragmentManager, DaydreamFragment())
        shadowOf(Looper.getMainLooper()).idle()
        val help = activity.findViewById<TextView>(R.id.help).text as Spanned
        assertEquals(2, help.getSpans(0, help.length, ImageSpan::class.java).count { it.drawable != null })
    }
}
