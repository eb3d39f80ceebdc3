/*
 * Shows an alert saying the app cannot run on this device, with one button that opens the store
 * product page. The caller's debug mark is shown in the title after a sad face. Closing the dialog
 * in any way, including through its button, finishes the host activity, so the user cannot
 * continue in this app.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import app.display.openUri
import i18n.Strings
import yo.lib.mp.model.StoreUtil

object IncompatibleDialog {

    @JvmStatic
    fun createIncompatibleDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // For example, a debugMark of "x86" gives the title ":( x86".
        val title = ":( $debugMark"

        builder.setMessage(Strings.get("This version of the app is not compatible with your device.") + " " + Strings.get("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        builder.setPositiveButton(Strings.get("Open Google Play"), { dialogInterface, which -> onOpenStoreClicked(activity, dialogInterface, which) })
        val result = builder.create()
        // The listener is set on the created dialog rather than the builder, and it fires after
        // the positive button's click too, because AlertDialog buttons dismiss the dialog.
        result.setOnDismissListener { dialogInterface -> onDismissed(activity, dialogInterface) }
        return result
    }

    private fun onOpenStoreClicked(activity: Activity, dialogInterface: DialogInterface?, which: Int) {
        val uri = Uri.parse(StoreUtil.productPageUrl)
        activity.openUri(uri)
    }

    private fun onDismissed(activity: Activity, dialogInterface: DialogInterface?) {
        activity.finish()
    }
}
