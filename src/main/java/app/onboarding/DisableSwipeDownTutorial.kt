/*
 * Sets the general option that records the swipe-down tutorial as cancelled, each time it is
 * invoked.
 */
package app.onboarding

import yo.lib.mp.model.options.GeneralOptions

internal object DisableSwipeDownTutorial: () -> Unit {

    override fun invoke() {
        GeneralOptions.isTutorialSwipeDownCancelled = true
    }
}
