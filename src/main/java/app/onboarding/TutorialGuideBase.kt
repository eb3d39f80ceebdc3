package app.onboarding

/**
 * A guide of the start guide chain: it launches after the delay of [DelayedLaunchItem] (at once
 * when launchRequested) and calls stop() when it is done, so the chain goes on.
 */
abstract class TutorialGuideBase(host: StartGuideController) : DelayedLaunchItem(host) {
    protected val startGuide: StartGuideController
        get() = host as StartGuideController
}
