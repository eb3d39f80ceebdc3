package app.settings.tv

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.leanback.widget.GuidedAction
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.SoundOptions

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * The TV settings page lists daydream, units, weather, sound and about, the sound row with the
     * volume in whole percent; a build for the Amazon store has no daydream row.
     */
    @Test
    fun listsItsPagesAndLeavesDaydreamOutOnAmazon() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        // Created only: the page's actions are built by the program's own call, without the leanback
        // views, which need the TV theme.
        activity.supportFragmentManager.beginTransaction().add(fragment, "settings")
            .setMaxLifecycle(fragment, Lifecycle.State.CREATED).commitNow()
        val options = Options()
        YoModel.options = options
        options.loadTask.start()
        val end = System.currentTimeMillis() + 15000
        while (!options.loadTask.isFinished) {
            check(System.currentTimeMillis() < end) { "options not loaded" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        SoundOptions.volume = 0.557f

        fun actions() = ArrayList<GuidedAction>().also { fragment.onCreateGuidedActions(it, null) }
        val all = actions()
        assertEquals(listOf(1L, 2L, 5L, 3L, 6L), all.map { it.id })
        assertEquals(listOf("Daydream", "Units", "Weather", "Sound", "About"), all.map { it.title.toString() })
        assertEquals("55%", all[3].description.toString())

        val store = YoModel.store
        YoModel.store = Store.AMAZON
        try {
            assertEquals(listOf(2L, 5L, 3L, 6L), actions().map { it.id })
        } finally {
            YoModel.store = store
        }
    }

    /**
     * A unit page that starts before its host has finished setting up (here a host that never
     * does) has no rows yet: it starts empty instead of crashing.
     */
    @Test
    fun aUnitPageStartsEmptyBeforeItsHostIsReady() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        // The TV theme, which the guided step's views need.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).apply { get().setTheme(R.style.YoTvTheme) }.setup().get()
        val fragment = AspectFragment()
        fragment.arguments = Bundle().apply { putString(AspectFragment.ARG_ASPECT_ID, "temperature") }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        assertTrue(fragment.actions.isEmpty())
    }
}
