package app.landscape

import android.content.Intent
import androidx.fragment.app.Fragment
import yo.host.ui.options.AboutActivity

/**
 * Opens the app's support page (the about screen) for a user who rated the app low.
 */
class SupportController(private val fragment: Fragment) {
    fun open() {
        fragment.startActivity(Intent(fragment.requireContext(), AboutActivity::class.java))
    }
}
