package app.onboarding

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationPickerActivity

/**
 * Asks for a home location when none is fixed, and opens the location search to pick one; the
 * place picked there is selected.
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
            { openPicker(activity) }
        ) {
            if (active) stop()
        }
    }

    /**
     * The picker is opened for its result through the activity's result registry, which a guide
     * can join at any time; the picked id is selected.
     */
    private fun openPicker(activity: ComponentActivity) {
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register("LocationSetupGuide", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher?.unregister()
            val locationId = result.data?.getStringExtra("locationId")
            if (result.resultCode != Activity.RESULT_OK || locationId == null) return@register
            val locationManager = YoModel.locationManager
            locationManager.selectLocation(locationId)
            locationManager.apply()
        }
        launcher.launch(Intent(activity, LocationPickerActivity::class.java))
    }
}
