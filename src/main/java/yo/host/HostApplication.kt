package yo.host

import android.app.Application
import android.content.res.Configuration
import app.core.AppHost
import app.core2.AppContext
import com.google.firebase.FirebaseApp

/**
 * The application: it makes the context known to the code that has none and creates the host.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.application = this
        // As Firebase's own start-up provider does before the app starts.
        FirebaseApp.initializeApp(this)
        AppHost.create(this)
    }

    /**
     * The host redraws the widgets when night mode changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppHost.getInstance().onConfigurationChanged(newConfig)
    }
}
