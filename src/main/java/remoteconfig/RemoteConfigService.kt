/*
 * Implements RemoteConfigApi on Firebase Remote Config: it creates fetch and defaults tasks,
 * activates fetched values, sets the fetch interval and reads typed values by key. The tasks call
 * FirebaseRemoteConfig.getInstance() themselves rather than this lazy property.
 */
package remoteconfig

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import core.AppHolder
import platform.RemoteConfigApi
import rs.lib.mp.task.Task2

class RemoteConfigService : RemoteConfigApi {
    /**
     * On first access, the FirebaseApp is initialized with the application context before the
     * instance is taken.
     */
    private val remoteConfig by lazy {
        FirebaseApp.initializeApp(AppHolder.instance.context)
        FirebaseRemoteConfig.getInstance()
    }

    override fun createFetchTask(cacheExpiration: Long): Task2 =
        FetchConfigTask(cacheExpiration)

    override fun createSetDefaultsTask(
        context: Context,
        xmlResourceId: Int
    ): Task2 = SetDefaultsTask(xmlResourceId)

    override fun activate() {
        remoteConfig.activate()
    }

    /**
     * When enabled, the minimum fetch interval is set to zero, so later fetches are never
     * throttled; otherwise the default minimum fetch interval applies.
     */
    override fun setDeveloperMode(enabled: Boolean) {
        remoteConfig.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .apply { if (enabled) setMinimumFetchIntervalInSeconds(0) }
                .build()
        )
    }

    /**
     * For a key with no fetched or default value, Firebase returns its static default: false, an
     * empty string or 0.
     */
    override fun getBoolean(key: String) = remoteConfig.getBoolean(key)

    override fun getString(key: String) = remoteConfig.getString(key)

    override fun getLong(key: String) = remoteConfig.getLong(key)
}
