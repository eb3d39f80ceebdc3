/*
 * Fetches a bearer token and then the capabilities tree as chained subtasks of one composite task,
 * reusing whatever YoRadar still holds as valid. doInit either takes the cached token or posts the
 * auth request. The auth handler parses the token and calls requestCapabilitiesIfNeeded, which
 * either reuses fresh cached capabilities or issues an authorized GET. Each step writes into
 * result, which YoRadar reads when the task finishes; a failed step just returns, leaving result
 * partly or wholly null.
 */
package yo.lib.mp.model.radar

import app.core2.nowMillis
import app.core2.writeLog
import app.download.DownloadTaskFactory
import app.download.TextPostTask
import app.download.TextTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar.Companion.LOG_TAG

/**
 * Loads authentication token and tree (capabilities) of available radar images.
 */
class CapabilitiesLoadTask(private val baseUrl: String, private val user:String, private val password:String): CompositeTask() {
    /**
     * Stays null if the auth step fails. Otherwise it holds the token and, once known, the
     * capabilities.
     */
    var result: CapabilitiesLoadTaskResult? = null
        private set


    override fun doInit() {
        if (YoModel.radar.isAuthenticationDatValid) {
            writeLog(LOG_TAG, "using cached token ...")
            result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData,null)
            requestCapabilitiesIfNeeded()
        } else {
            requestAuthToken()
        }
    }

    private fun requestAuthToken() {
        writeLog(LOG_TAG, "requestAuthToken")
        val url = RadarServer.buildAuthUrl(baseUrl, user, password)
        val task = DownloadTaskFactory.createPostTextTask(url, "")
        task.onFinishSignal.add { handleAuthTaskFinish(task) }
        add(task)
    }

    private fun requestCapabilities() {
        writeLog(LOG_TAG, "requestCapabilities")
        val url = RadarServer.buildCapabilitiesUrl(baseUrl)
        val task = DownloadTaskFactory.createTextTask(url)
        // Throws IllegalStateException when result has no token or the token has no header value.
        val header = result?.authenticationData?.authHeaderValue ?: error("Required value was null.")
        task.headers = mapOf(RadarServer.authorizationHeader to header)
        task.onFinishSignal.addOnce { handleCapsTaskFinish(task) }
        add(task)
    }

    private fun handleAuthTaskFinish(task: TextPostTask) {
        writeLog(LOG_TAG, "handleAuthTaskFinish error=$error, response empty=${task.response.isNullOrEmpty()}")
        // Errors and empty bodies end the chain here without touching result, so no capabilities
        // request follows.
        if (task.error != null) return

        val response = task.response
        if (response.isNullOrEmpty()) return

        val json = JsonHelper.parseElement(response)
        val authData = AuthenticationData.parseJson(json)
        if (authData == null || authData.accessToken.isNullOrEmpty()) {
            writeLog(LOG_TAG, "auth token missing")
            return
        }

        // Stamping the receipt time lets isAuthenticationDatValid measure expires_in from now. For
        // example, expires_in 3600 keeps the token reusable for 3,600,000 ms.
        authData.timestamp = nowMillis()
        authData.authHeaderValue = "Bearer ${authData.accessToken}"
        result = CapabilitiesLoadTaskResult(authData, null)

        // continue to capabilities
        requestCapabilitiesIfNeeded()
    }

    private fun requestCapabilitiesIfNeeded() {
        // Capabilities are reused only while younger than the remote-config timeout.
        val cachedCapabilities = YoModel.radar.capabilities
        if (cachedCapabilities != null
            && nowMillis() - cachedCapabilities.timestamp < YoModel.radar.capabilitiesExpiredTimeoutMs) {
            writeLog(LOG_TAG, "using cached capabilities ...")
            result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, YoModel.radar.capabilities)
        } else {
            // download capabilities
            requestCapabilities()
        }
    }

    private fun handleCapsTaskFinish(task: TextTask) {
        writeLog(LOG_TAG, "handleCapsTaskFinish error=$error, response empty=${task.text.isNullOrEmpty()}")
        if (task.error != null) return

        val text = task.text
        if (text.isNullOrEmpty()) {
            writeLog(LOG_TAG, "handleCapsTaskFinish response null or empty")
            return
        }

        val json = JsonHelper.parseElement(text)
        val capabilitiesData = CapabilitiesData.parseJson(json)
        if (capabilitiesData == null) {
            writeLog(LOG_TAG, "handleCapsTaskFinish invalid json")
            return
        }

        // Stamped with the download time, which both freshness checks compare against the timeout.
        result?.capabilities = Capabilities(capabilitiesData, nowMillis())
    }
}
