package app.landscape

import app.onboarding.NewLandscapesNotice
import app.onboarding.StartGuideController

/**
 * The main screen's tests that the debug menu runs.
 */
class TestController(private val fragment: MainFragment) {
    /** Shows the notice of new landscapes at once, as a launch does when it finds some. */
    fun showNewLandscapesGuide() {
        val guideController = fragment.winManager.guideController as StartGuideController
        guideController.startGuide(NewLandscapesNotice(guideController))
    }

    /** The menu's "Test 2": the first commit names no second test, so it only closes the menu. */
    fun runTest2() {
    }
}
