/*
 * Builds an alert dialog that invites the user to unlock the full version, with a title, a
 * message, a button and an optional image, and routes taps on the image or the button to the
 * store. Callers register unlock and dismiss callbacks. A tap runs the unlock callback and then
 * launchStore. A dismissal runs the dismiss callback and then clears both callbacks.
 */
package app.store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import log.Logger
import app.device.DeviceQuirks
import platform.Platform
import yo.app.R
import ui.ViewUtils

class UnlockDialog(private val activity: Activity) {
    /**
     * Nothing in this class sets this to false, so both callbacks are dropped after every
     * dismissal and must be set again before the dialog is reused.
     */
    private var clearOnDismiss = true

    private var dismissCallback: (() -> Unit)? = null
    private var unlockCallback: (() -> Unit)? = null

    private fun onImageClicked(v: View) {
        Logger.i("UnlockDialog", "image clicked")
        unlockCallback?.invoke()
        launchStore()
    }

    private fun onUnlockClicked(v: View) {
        Logger.i("UnlockDialog", "unlock button clicked")
        unlockCallback?.invoke()
        launchStore()
    }


    private fun onDialogDismissed(dialog: DialogInterface) {
        Logger.i("UnlockDialog", "dismiss")

        dismissCallback?.invoke()

        if(clearOnDismiss) {
            clearCallbacks()
        }
    }


    /**
     * Devices flagged by DeviceQuirks.useStorePage go straight to the store page; others go
     * through openStore with source 1.
     */
    private fun launchStore() {
        if(DeviceQuirks.useStorePage) {
            StoreLauncher.openStorePage(activity)
        } else {
            StoreLauncher.openStore(activity, 1)
        }
    }

    fun createDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, image: Drawable? = null): AlertDialog {
        val builder = AlertDialog.Builder(activity)

        activity.let {
            val layoutInflater = LayoutInflater.from(it)
            val view = layoutInflater.inflate(R.layout.unlock_dialog, null, false)

            val isPortrait = it.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val imageView = view.findViewById<ImageView>(R.id.image)
            // The image is hidden only in landscape on small screens, e.g. a small-screen device
            // in landscape shows no image even when one is passed, though its click listener is
            // still attached below.
            val displayImage = (image != null && (isPortrait || !Platform.FeatureFlags.isSmallScreen()))
            ViewUtils.setVisible(imageView, displayImage)
            if(image!=null) {
                imageView.setImageDrawable(image)
                imageView.setOnClickListener { onImageClicked(it) }
            }

            val button = view.findViewById<Button>(R.id.install_full_version)
            button.text = buttonText
            button.setOnClickListener { onUnlockClicked(it) }

            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<TextView>(R.id.install_full_version_text).text = message

            builder.setView(view)
            // The dismiss listener is attached to the created dialog, so each dismissal goes
            // through onDialogDismissed and its callback cleanup.
            return builder.create().also {
                it.setOnDismissListener { dialog->onDialogDismissed(dialog) }
            }
        }
    }

    fun clearCallbacks() {
        dismissCallback = null
        unlockCallback = null
    }

    fun setDismissCallback(callback: (() -> Unit)?) {
        dismissCallback = callback
    }

    fun setUnlockCallback(callback: (() -> Unit)?) {
        unlockCallback = callback
    }
}
