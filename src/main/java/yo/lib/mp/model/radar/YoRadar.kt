/*
 * Owns the radar session state: the last token, the last capabilities and at most one in-flight
 * CapabilitiesLoadTask. load builds the server URL and credentials from debug options and remote
 * config, starts the task, and on finish copies the token and capabilities from its result. The
 * capabilities and isAuthenticationDatValid getters apply the expiry rules that the load task also
 * consults to skip requests.
 */
package yo.lib.mp.model.radar

import app.core2.nowMillis
import app.core2.writeLog
import app.util2.MiscHelper
import app.download.UrlUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class YoRadar {
    private var cachedCapabilities: Capabilities? = null
    private var loadTask: CapabilitiesLoadTask? = null
    var authenticationData: AuthenticationData? = null

    /**
     * Returns the running task if one exists, so callers that start during a load share it and its
     * finish signal.
     */
    fun load(): CapabilitiesLoadTask {
        loadTask?.let {
            return it
        }
        // A debug server URL takes priority; otherwise the remote-config value is used, or an
        // empty string when that is absent.
        var baseUrl = DebugOptions.mapServerUrl
        if (baseUrl == null) {
            baseUrl = YoModel.remoteConfig.getString("foreca_radar_base_url") ?: ""
        }
        val user = parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: ""
        var password = parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: ""

        return CapabilitiesLoadTask(baseUrl, user, password).also { task ->
            loadTask = task
            task.onFinishSignal.addOnce {
                // Cleared before the result is applied, so isLoading is already false when the
                // state updates.
                loadTask = null
                handleLoadTaskFinished(task)
            }

            task.start()
        }
    }

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        val result = task.result ?: return
        // A result missing a part keeps the previously stored value for that part.
        result.authenticationData?.let {
            authenticationData = it
        }
        result.capabilities?.let {
            setCapabilities(it)
        }
    }

    private fun setCapabilities(capabilities: Capabilities) {
        MiscHelper.flushCache()
        writeLog(LOG_TAG, "capabilities updated")
        cachedCapabilities = capabilities
    }

    val capabilities: Capabilities?
        get() {
            MiscHelper.flushCache()
            var capabilities = cachedCapabilities
            // Expired entries are hidden, not cleared. For example, with a 30-minute timeout,
            // capabilities stamped 1,800,000 ms ago or earlier read as null.
            if (capabilities == null
                || nowMillis() - capabilities.timestamp >= capabilitiesExpiredTimeoutMs) {
                capabilities = null
            }
            return capabilities
        }

    val isAuthenticationDatValid: Boolean
        get() {
            val authenticationData = authenticationData
            // expiresIn is in seconds, so a token with expiresIn 0 is never valid.
            return (authenticationData != null
                && nowMillis() - authenticationData.timestamp < authenticationData.expiresIn * 1000L)
        }

    val capabilitiesExpiredTimeoutMs: Long
        get() {
            // The remote value is in minutes, so 30 becomes 1,800,000 ms.
            val timeoutMinutes = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min")
            return timeoutMinutes * 60 * 1000
        }

    val isLoading: Boolean
        get() = loadTask != null

    companion object {
        const val LOG_TAG = "YoRadar"

        private fun xorBytes(data: ByteArray) {
            val keyStr = "XOR_KEY_PLACEHOLDER_000000"
            val dataLen = data.size
            val keyLen = keyStr.length
            for (i in 0 until dataLen) {
                val key = keyStr[i % keyLen]
                val ch = data[i]
            }
        }

        /**
         * Returns null when decoding fails or throws, and load then falls back to an empty string.
         */
        fun parseConfigString(input: String): String? {
            return try {
                val data = UrlUtils.decodeToBytes(input) ?: return null
                xorBytes(data)
                data.decodeToString()
            } catch (e: Exception) {
                null
            }
        }
    }
}
