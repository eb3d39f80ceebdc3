/*
 * New-feature dialog that offers one landscape. init sets the image, a title taken from the
 * landscape manifest name, and fixed localized texts. Dismissing selects the landscape in
 * MainWindow, and cancelling finishes the guide if it is active. Hiding after a recent show marks
 * the feature seen and logs an analytics event.
 */
package app.onboarding

import app.core2.Analytics
import i18n.Strings
import app.preload.MainWindow
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class NewLandscapeItem(host: StartGuideController, private val landscapeId: String, imageRes: Int) : NewFeatureDialog(host) {
    /**
     * featureId starts as landscapeId but can be reassigned, and it is used for the seen-mark and
     * analytics, while selection always uses landscapeId.
     */
    var featureId = landscapeId

    init {
        this.imageRes = imageRes
        // Construction throws if the entry is not a LandscapeInfo or if its manifest has no name.
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        title = Strings.get(checkNotNull(info.manifest.name))
        summary = Strings.get("New landscape")
        okText = Strings.get("Open")
    }

    override fun onDismiss() {
        // The cast assumes the guide's window is a MainWindow.
        val mainWindow = window as MainWindow
        mainWindow.selectLandscape(landscapeId, false)
    }

    override fun onCancelled() {
        if (active) {
            finish()
        }
    }

    override fun onHidden() {
        // Only a hide that follows a recent show counts as the feature having been seen.
        if (isRecentlyShown()) {
            GeneralOptions.markFeatureSeen(featureId)
            Analytics.logEvent(
                "new_landscape_offered", hashMapOf(
                    "featureId" to featureId,
                )
            )
        }
    }
}
