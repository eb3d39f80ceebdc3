package app.onboarding

import app.preload.MainWindowBase
import rs.lib.mp.task.Task2

/**
 * The guide step that shows the landscape chosen in the main window (e.g. from a landscape offer)
 * for the selected location, with or without the transition.
 */
class SelectLandscapeTask(private val guideController: StartGuideController, val landscapeId: String) : Task2() {
    var playTransition = false

    override fun doStart() {
        (guideController.win as MainWindowBase).selectLandscape(landscapeId, playTransition)
        done()
    }
}
