/*
 * Creates view models for the landscape screens. LandscapeOrganizerViewModel goes to
 * LandscapeUiViewModelFactory's factory, and any other class is built by reflection through its
 * public no-argument constructor. One shared instance is created lazily on first use.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.landscape.ui.LandscapeUiViewModelFactory
import app.organizer.LandscapeOrganizerViewModel

class ViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (modelClass) {
            LandscapeOrganizerViewModel::class.java -> LandscapeUiViewModelFactory.factory.create(modelClass)
            else -> modelClass.getConstructor().newInstance()
        } as T
    }

    companion object {
        val instance by lazy {
            ViewModelFactory()
        }
    }
}
