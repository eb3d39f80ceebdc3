package app.landscape

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.fragment.app.Fragment
import i18n.Strings
import platform.Platform
import yo.host.ui.options.AboutActivity

/**
 * Opens the app's support page (the about screen) for a user who rated the app low, and writes
 * the support a report of a problem.
 */
class SupportController(private val fragment: Fragment) {
    fun open() {
        fragment.startActivity(Intent(fragment.requireContext(), AboutActivity::class.java))
    }

    /**
     * A mail to the support in the user's mail app, with the app's version and the device.
     */
    fun reportIssue() {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@support.example"))
            .putExtra(Intent.EXTRA_SUBJECT, Strings.get("Report issue"))
            .putExtra(Intent.EXTRA_TEXT, "${Platform.FeatureFlags.getVersionName()}, ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n\n")
        fragment.startActivity(Intent.createChooser(mail, Strings.get("Report issue")))
    }
}
