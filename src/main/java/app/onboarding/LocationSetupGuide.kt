package app.onboarding

import android.content.Intent
import i18n.Strings
import yo.location.ui.mp.search.LocationPickerActivity

/**
 * Asks for a home location when none is fixed, and opens the location search to pick one.
 */
class LocationSetupGuide(host: StartGuideController) : TutorialGuideBase(host) {
    init {
        launchRequested = true
    }

    override fun onLaunch() {
        val activity = startGuide.mainFragment.requireActivity()
        showGuideDialog(
            activity,
            Strings.get("Location"),
            Strings.get("Choose your location"),
            Strings.get("Search"),
            { activity.startActivity(Intent(activity, LocationPickerActivity::class.java)) }
        ) {
            if (active) stop()
        }
    }
}
