package yo.tv

import androidx.leanback.app.GuidedStepSupportFragment
import app.settings.tv.SettingsFragment

/**
 * Opens the TV screens that the scene's buttons lead to, over the TV activity.
 */
class TvController(private val fragment: TvFragment) {
    fun openSettings() {
        val activity = fragment.activity ?: return
        GuidedStepSupportFragment.add(activity.supportFragmentManager, SettingsFragment())
    }
}
