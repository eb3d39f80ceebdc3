package app.landscape

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * Shows the main window's alerts as dialogs over the main screen.
 */
class AlertController(private val fragment: Fragment) {
    fun showAlert(title: String, message: String) {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
