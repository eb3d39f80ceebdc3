/*
 * Reads remote parameters by key from a KeyValueStore and parses booleans, longs and lists itself.
 * start enables the store, records the attempt time in Settings, then fetches; on success it sets
 * the downloaded flag and dispatches onChange. Readers call the getters whenever they like, so
 * values can change after onChange fires.
 */
package yo.lib.mp.model

import app.core2.KeyValueStore
import app.time.DateTimeUtil
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.Task2
import env.Settings

/**
 * The app's remotely configured parameters, read from the given store. A parameter the store does
 * not hold reads as false, 0 or null.
 */
class YoRemoteConfig(private val store: KeyValueStore) {
    @JvmField
    val onChange = EventSignal<Any>()

    fun getString(key: String): String? = store.getString(key)

    /**
     * Case and outer spaces are ignored, so " TRUE " reads as true, while "yes" or "1" read as
     * false.
     */
    fun getBoolean(key: String): Boolean = store.getString(key)?.trim()?.lowercase() == "true"

    fun getLongParameter(key: String): Long = store.getLong(key)

    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long {
        return getLongParameter("${requestId}_download_on_user_entrance_timeout_ms")
    }

    val isAggressiveBackgroundDownloadAllowed: Boolean
        get() = getBoolean("aggressive_background_download_allowed")

    /**
     * Whether background downloads from this provider are to be delayed.
     */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        if (providerId == null) return false
        val list = getString("background_limited_providers") ?: return false
        // Only whole trimmed entries match: with "acme, bw" the id "bw" matches, but "b" and
        // "acme, bw" do not.
        return list.split(',').map { it.trim() }.contains(providerId)
    }

    fun getCanUnlockForRu(): Boolean = getBoolean("can_unlock_for_ru")

    fun getDiscountPercent(): Long = getLongParameter("discount_percent")

    fun getReleaseVersionCode(): Long = getLongParameter("release_version_code")

    fun isNewReleaseAvailable(): Boolean {
        val code = getReleaseVersionCode()
        // A code of 0 or less means no release is announced. With no saved last_version_code, the
        // default -1 lets any positive code count as new.
        return code > 0 && code > Settings.getInt("last_version_code", -1)
    }

    fun getServerAccessLock(): Boolean = getBoolean("server_access_lock")

    val medMaskPercent: Int
        get() = getLongParameter("med_mask_percent").toInt()

    fun toShowPostSplashInterstitial(): Boolean = getBoolean("show_post_splash_interstitial")

    /**
     * Fetches the parameters; listeners hear of the change once they are in.
     */
    fun start() {
        store.setEnabled(true)
        // The attempt time is stored before the fetch starts, so it is kept even when the fetch
        // fails.
        Settings.putLong(LAST_DOWNLOAD_ATTEMPT_KEY, DateTimeUtil.now())
        val task: Task2 = store.createTask(if (DEBUG_NO_CACHE) 0L else FETCH_TIMEOUT_MS)
        task.onFinishCallback = Task2.OnFinishCallback {
            if (task.isSuccess()) {
                // Only a successful fetch sets this flag, and nothing here clears it, so
                // wasDownloaded stays true after later failures.
                Settings.putBoolean(DOWNLOADED_KEY, true)
                onChange.dispatch(null)
            }
        }
        task.start()
    }

    companion object {
        private const val FETCH_TIMEOUT_MS = 10000L
        private const val LAST_DOWNLOAD_ATTEMPT_KEY = "remote_config_last_download_attempt_gmt"
        private const val DOWNLOADED_KEY = "remote_config_downloaded"

        /**
         * Fetch without the store's cache (debug).
         */
        @JvmField
        var DEBUG_NO_CACHE = false

        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            Settings.putLong(LAST_DOWNLOAD_ATTEMPT_KEY, 0L)
        }

        @JvmStatic
        fun wasDownloaded(): Boolean = Settings.getBoolean(DOWNLOADED_KEY, false)
    }
}
