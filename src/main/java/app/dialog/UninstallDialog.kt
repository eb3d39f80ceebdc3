/*
 * Builds a non-cancelable dialog asking the user to remove the package "yo.app.free". Its only
 * button opens the system uninstall screen for that package and then finishes the calling
 * activity, so the user either uninstalls or leaves the app.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import i18n.Strings

object UninstallDialog {

    @JvmStatic
    fun createUninstallDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = Strings.get("Uninstall \"YoWindow Free\"")
        // trimIndent drops the blank first and last lines and the shared indent, leaving the two
        // translated sentences on separate lines.
        builder.setMessage(
                ("\n               " +
                Strings.get("You have both Full and Free editions of YoWindow installed.") + "\n               " +
                Strings.get("Please, uninstall YoWindow Free, to avoid the confusion.") + "\n               ").trimIndent()
        ).setCancelable(false).setTitle(title).setPositiveButton(Strings.get("Uninstall \"YoWindow Free\""),
                { dialogInterface, which -> onUninstallClicked(activity, dialogInterface, which) })
        return builder.create()
    }

    private fun onUninstallClicked(activity: Activity, dialogInterface: DialogInterface?, which: Int) {
        // ACTION_DELETE with a "package:" URI opens the system uninstall prompt; whether the
        // package is really removed is left to the user.
        activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)))
        activity.finish()
    }
}
