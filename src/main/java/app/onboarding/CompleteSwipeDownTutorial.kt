/*
 * Sets the general option that records the swipe-down tutorial as completed, each time it is
 * invoked.
 */
package app.onboarding

import yo.lib.mp.model.options.GeneralOptions

internal object CompleteSwipeDownTutorial: () -> Unit {
    override fun invoke() {
        GeneralOptions.isTutorialSwipeDownComplete = true
    }
}
