package app.landscape

import android.content.Intent
import androidx.fragment.app.Fragment
import yo.host.ui.landscape.LandscapeOrganizerActivity

/**
 * Opens the landscape organizer over the main screen.
 */
class LandscapeOrganizerController(private val fragment: Fragment) {
    fun open() {
        fragment.startActivity(Intent(fragment.requireContext(), LandscapeOrganizerActivity::class.java))
    }
}
