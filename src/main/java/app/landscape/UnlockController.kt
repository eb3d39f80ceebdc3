package app.landscape

import androidx.fragment.app.Fragment
import app.providers.DialogHelper

/**
 * Opens the unlock offer (the sale button of the main screen).
 */
class UnlockController(private val fragment: Fragment) {
    fun open() {
        DialogHelper.showUnlockDialog(fragment.requireActivity())
    }
}
