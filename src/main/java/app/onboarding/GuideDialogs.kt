package app.onboarding

import android.app.Activity
import android.app.AlertDialog

/**
 * Shows a plain message dialog for a guide; done runs once, when the dialog goes away.
 */
internal fun showGuideDialog(activity: Activity, title: String, message: String, button: String, action: (() -> Unit)?, done: () -> Unit) {
    val builder = AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton(button) { _, _ -> action?.invoke() }
    builder.setOnDismissListener { done() }
    builder.create().show()
}
