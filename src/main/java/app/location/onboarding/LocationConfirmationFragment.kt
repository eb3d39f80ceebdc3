/*
 * Shows the location guessed from the IP address and asks the user to confirm it, passing Yes and
 * No taps to the activity's onboarding controller. The view is built once in doCreateView. The
 * controller comes from MainActivity, and the title comes from the controller's IP location,
 * resolved to a city entry. Each button calls straight into the controller, which then completes
 * the onboarding.
 */
package app.location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.activity.BaseFragment
import i18n.Strings
import java.util.Objects
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

class LocationConfirmationFragment : BaseFragment() {
    init {
        fragmentName = "ConfirmationFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        val activity = getActivity() as MainActivity
        // checkNotNull throws if the activity has no onboarding controller, so this page may only
        // be shown while onboarding is running.
        val onboardingController = checkNotNull(activity.onboarding)

        var button = view.findViewById<Button>(R.id.right_button)
        button.isActivated = true
        button.text = Strings.get("Yes")
        button.setOnClickListener {
            this.onYesClicked(onboardingController, it)
        }

        button = view.findViewById(R.id.left_button)
        button.text = Strings.get("No")
        button.setOnClickListener {
            this.onNoClicked(onboardingController, it)
        }

        val topText = view.findViewById<TextView>(R.id.top_text)
        // The controller shows this page only after ipLocationInfo is set, so a null here fails
        // fast instead of showing an empty title.
        val ipLocation = Objects.requireNonNull<LocationInfo>(onboardingController.getIpLocationInfo(), "ipLocationInfo is null")
        val locationId = ipLocation.resolveCityId()
        val location = LocationInfoCollection.get(locationId)
        topText.text = location.formatTitle()

        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.text = Strings.get("Is this your location?")

        return view
    }

    private fun onYesClicked(onboardingController: LocationOnboardingController, view: View?) {
        // Yes turns geo location off, adds the IP location as the first auto-detected location and
        // completes; No only completes.
        onboardingController.onConfirmationYes()
    }

    private fun onNoClicked(onboardingController: LocationOnboardingController, view: View?) {
        onboardingController.onConfirmationNo()
    }

    override val isImmersive: Boolean
        get() {
            return false
        }
}
