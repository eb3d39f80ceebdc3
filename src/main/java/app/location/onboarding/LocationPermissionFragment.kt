/*
 * Explains why location access is needed and, on Next, hands off to the onboarding controller,
 * which opens the Android permission dialog. The controller creates this page only on API 23 or
 * later, when geo location is supported and permission is not yet granted. The background-access
 * notice is shown only below API 30, and free licenses get an extra sentence about ads. The
 * illustration is hidden in landscape on compact layouts, and this is checked again on every
 * configuration change.
 */
package app.location.onboarding

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.activity.BaseFragment
import i18n.Strings
import platform.Platform
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionFragment : BaseFragment() {
    init {
        fragmentName = "ExplanationFragment"
    }

    override val isImmersive: Boolean
        get() {
            return false
        }

    private fun updateImageVisibility(view: View) {
        val configuration = resources.configuration
        // Example: landscape on a compact layout gives GONE, while portrait, or any orientation on
        // a non-compact layout, keeps the image VISIBLE.
        val isPortrait: Boolean = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        view.findViewById<ImageView>(R.id.image).visibility =
            if (isPortrait || !Platform.FeatureFlags.isCompactLayout) View.VISIBLE else View.GONE
    }

    @SuppressLint("SetTextI18n")
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        var button = view.findViewById<Button>(R.id.button)
        button.text = Strings.get("Next")
        val activity = getActivity() as MainActivity
        val onboardingController = checkNotNull(activity.onboarding)
        button.setOnClickListener { onNextClicked(onboardingController, it) }

        var textView = view.findViewById<TextView>(R.id.top_text)
        textView.text = Strings.get("Allow YoWindow to access your location")

        textView = view.findViewById(R.id.bottom_text)
        textView.text = Strings.get("Get accurate weather forecast right for your location.")

        textView = view.findViewById(R.id.background_info)
        textView.visibility = if (Build.VERSION.SDK_INT >= 30) { View.GONE } else { View.VISIBLE }
        var str = Strings.get("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        str = if (YoModel.licenseManager.isFree) {
            str + " " + Strings.get("This data is also used to support ads.")
        } else str
        textView.text = str

        updateImageVisibility(view)
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView throws if no view exists, so this relies on the configuration change
        // arriving while the fragment's view is created.
        val view: View = requireView()
        updateImageVisibility(view)
    }

    /**
     * Repeated taps do no harm, because the controller ignores Next while a permission request is
     * still pending.
     */
    private fun onNextClicked(onboardingController: LocationOnboardingController, view: View?) {
        onboardingController.onExplanationNext()
    }
}
