package platform

import android.content.Context
import app.core2.KeyValueStore
import rs.lib.mp.task.Task2

/**
 * Remote config service of the platform: defaults from an XML resource, fetch, activate, reads.
 * It is the key-value store that YoRemoteConfig reads: its task fetches the parameters and
 * activates them once the fetch succeeded.
 */
interface RemoteConfigApi : KeyValueStore {
    fun createFetchTask(cacheExpiration: Long): Task2
    fun createSetDefaultsTask(context: Context, xmlResourceId: Int): Task2
    fun activate()
    fun setDeveloperMode(enabled: Boolean)
    fun getBoolean(key: String): Boolean
    override fun getString(key: String): String
    override fun getLong(key: String): Long

    override fun setEnabled(enabled: Boolean) {}

    override fun createTask(timeoutMs: Long): Task2 {
        val task = createFetchTask(timeoutMs)
        task.onFinishSignal.addListener { if (task.isSuccess()) activate() }
        return task
    }

    override fun contains(key: String): Boolean = getString(key).isNotEmpty()

    override fun clear() {}
}
