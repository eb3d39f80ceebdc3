package platform

import android.content.Context
import rs.lib.mp.task.Task2

/**
 * Remote config service of the platform: defaults from an XML resource, fetch, activate, reads.
 */
interface RemoteConfigApi {
    fun createFetchTask(cacheExpiration: Long): Task2
    fun createSetDefaultsTask(context: Context, xmlResourceId: Int): Task2
    fun activate()
    fun setDeveloperMode(enabled: Boolean)
    fun getBoolean(key: String): Boolean
    fun getString(key: String): String
    fun getLong(key: String): Long
}
