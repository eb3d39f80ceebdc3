package app.onboarding

import i18n.Strings

/**
 * Points to the landscapes until the user has opened them once; OK opens the organizer.
 */
class LandscapeButtonGuide(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.get("Landscapes")
        summary = Strings.get("Choose a landscape for your location")
        okText = Strings.get("Open")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onDismiss() {
        (host as StartGuideController).mainFragment.landscapeOrganizerController.open()
    }

    override fun onCancelled() {
        if (active) finish()
    }

    override fun onHidden() {
        if (active) stop()
    }
}
