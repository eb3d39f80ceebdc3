package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import app.organizer.LandscapeOrganizerViewModel
import i18n.Strings
import yo.host.ui.landscape.ViewModelFactory

/**
 * Asks how a new landscape is made, from a new camera photo or from a picked one, and tells the
 * organizer's view model (the parent fragment's) the choice.
 */
class CreateLandscapeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val viewModel = ViewModelProviders.of(requireParentFragment(), ViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
        val items = arrayOf<CharSequence>(Strings.get("Take a photo"), Strings.get("Browse for photo"))
        return AlertDialog.Builder(requireActivity())
            .setTitle(Strings.get("New landscape"))
            .setItems(items) { _, which ->
                if (which == 0) viewModel.onCreateFromPhotoClick() else viewModel.onBrowseForPhotoClick()
            }
            .create()
    }
}
