/*
 * Supplies view models through one lazily created, shared factory that builds only
 * LandscapeOrganizerViewModel. It creates the model with its no-argument constructor and sets
 * browseAvailable to whether the device can resolve an open-document intent. Any other class
 * throws an Error.
 */
package app.landscape.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.core2.AppContext
import app.organizer.LandscapeOrganizerViewModel
import app.util4.DeviceUtils
import app.util4.IntentUtils

class LandscapeUiViewModelFactory : ViewModelProvider.Factory {
    companion object {
        private val instance = lazy { LandscapeUiViewModelFactory() }

        val factory: ViewModelProvider.Factory
            get() = instance.value
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only this exact class is supported; subclasses and other view models reach the throw
        // below.
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            val res = modelClass.getConstructor().newInstance() as LandscapeOrganizerViewModel?
            res?.let {
                val context = AppContext.application
                val intent = IntentUtils.createOpenDocumentIntent()
                // Checked once per created view model, using the application context.
                it.browseAvailable = DeviceUtils.isIntentResolvable(context, intent)
            }
            return res as T
        }
        throw Error("Not implemented for " + modelClass.name)
    }
}
