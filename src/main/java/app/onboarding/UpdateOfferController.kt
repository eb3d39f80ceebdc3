/*
 * Offers an update when the remote config's latest version code is above the installed one and was
 * not offered before. onLaunch stores that code before showing the dialog, then stops at once.
 */
package app.onboarding

import androidx.core.content.pm.PackageInfoCompat
import app.core2.AppContext
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Offers the app update once for each newer version that the remote config names.
 */
class UpdateOfferController(host: StartGuideController) : TutorialGuideBase(host) {
    override fun onLaunch() {
        GeneralOptions.appUpdate.lastOfferVersionCode = latestVersionCode()
        startGuide.showUpdateDialog(Strings.get("New version"))
        stop()
    }

    companion object {
        private fun latestVersionCode(): Long = YoModel.remoteConfig.getLongParameter("latest_version_code")

        fun shouldOffer(): Boolean {
            val latest = latestVersionCode()
            val context = AppContext.context
            val current = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            // For example, latest 120, installed 110 and last offered 120 give false.
            return latest > current && GeneralOptions.appUpdate.lastOfferVersionCode < latest
        }
    }
}
