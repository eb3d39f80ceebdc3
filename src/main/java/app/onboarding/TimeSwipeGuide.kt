package app.onboarding

import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

/**
 * Teaches that swiping the landscape sideways moves through the day. Once shown, the tutorial
 * counts as complete.
 */
class TimeSwipeGuide(host: StartGuideController) : TutorialGuideBase(host) {
    /**
     * Launches at once instead of after the quiet delay.
     */
    var autoStart: Boolean
        get() = launchRequested
        set(value) {
            launchRequested = value
        }

    override fun onLaunch() {
        val activity = startGuide.mainFragment.requireActivity()
        showGuideDialog(
            activity,
            Strings.get("Time"),
            Strings.get("Swipe the landscape left or right to see the weather at another time"),
            Strings.get("OK"),
            null
        ) {
            GeneralOptions.isTutorialComplete = true
            if (active) stop()
        }
    }
}
