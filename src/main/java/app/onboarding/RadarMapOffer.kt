/*
 * A delayed launch item that acts once: on launch it opens the radar, marks the radar feature seen
 * and stops immediately.
 */
package app.onboarding

import app.landscape.MainFragment
import app.preload.MainWindowBase
import app.window.GuideController
import yo.lib.mp.model.options.GeneralOptions

/**
 * Opens the radar map over the main screen.
 */
class RadarMapOffer(host: GuideController) : DelayedLaunchItem(host) {
    override fun onLaunch() {
        val fragment = (window as MainWindowBase).fragment as MainFragment
        fragment.openRadar()
        GeneralOptions.markFeatureSeen("radar")
        stop()
    }
}
