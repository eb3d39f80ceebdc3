/*
 * Fetches radar tiles through CyteNexClient after making sure a bearer token is available.
 * fetchTile checks the radar model's authentication state and refreshes through the synchronized
 * tryRefreshAuthentication when needed. It then formats the request time and sends the stored
 * header. A new token is cached in this loader and in YoModel.radar, and fetchTile reads the
 * header from the model. Exceptions become a null or false result, except a serialization error
 * while crash reporting is enabled.
 */
package cytenex

import app.core2.Analytics
import app.core2.Config
import app.core2.logException
import app.core2.nowMillis
import credentials.ForecaCredentials
import java.io.IOException
import kotlinx.serialization.SerializationException
import app.logging.DebugLog
import app.state4.ThreadLocalHolder
import app.time.IsoDateFormat
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

class RadarTileLoader (private val webClient: CyteNexClient) {

    private var authentication: AuthenticationData? = null

    private val isAuthValid: Boolean get() {
        val authentication = this.authentication ?: return false
        // Age is in whole seconds, cut down by integer division; for example, a token stored
        // 3,599,900 ms ago has age 3599 and still passes with expiresIn 3600.
        val authAge = (nowMillis() - authentication.timestamp) / 1000
        return authAge < authentication.expiresIn.toLong()
    }

    @Throws(IOException::class)
    private fun refreshAuthentication(): Boolean {
        val authentication = this.authentication
        // A valid cached token is reused, so a second caller waiting on the lock returns true
        // without a new request.
        if (authentication != null && isAuthValid) return true
        this.authentication = null
        // A missing login or password makes checkNotNull throw, and tryRefreshAuthentication
        // catches that and returns false.
        val data = webClient.authenticate(
            checkNotNull(ForecaCredentials.getLogin()),
            checkNotNull(ForecaCredentials.getPassword())
        )
        logRequest(ANALYTICS_ACTION_AUTH)
        DebugLog.info(TAG, "authenticate: success=" + (data != null))
        if (data == null) return false
        // The timestamp is the local time of receipt, so isAuthValid measures age from this
        // moment.
        data.timestamp = nowMillis()
        data.authHeaderValue = "Bearer " + data.accessToken
        this.authentication = data
        YoModel.radar.authenticationData = data
        return true
    }

    fun fetchTile(x: Int, y: Int, z: Int, id: Int, requestTime: Long): ByteArray? {
        if (!YoModel.radar.isAuthenticationDatValid) {
            if (!tryRefreshAuthentication()) return null
        }
        val calendar = ThreadLocalHolder.calendar.get() ?: return null
        calendar.setTimeMillis(requestTime)
        val requestTimeString = checkNotNull(IsoDateFormat.formatDateTime(calendar)) + "Z"
        // The header comes from the shared model, not from this loader's cached copy.
        val authHeaderValue = YoModel.radar.authenticationData?.authHeaderValue ?: return null
        return try {
            val tile = webClient.getTile(
                z,
                x,
                y,
                requestTimeString,
                id, authHeaderValue,
            )
            // The event is logged whenever getTile returns without throwing, including null or
            // empty results.
            logRequest(ANALYTICS_ACTION_TILE)
            tile
        } catch (e: Exception) {
            logException(e)
            null
        }
    }

    @Synchronized
    fun tryRefreshAuthentication(): Boolean {
        try {
            return refreshAuthentication()
        } catch (e: SerializationException) {
            if (Config.crashReportingEnabled) {
                // With crash reporting enabled, a malformed authentication reply is wrapped and
                // rethrown instead of being logged.
                throw IllegalStateException(e)
            }
            logException(e)
        } catch (e: Exception) {
            logException(e)
        }
        return false
    }

    companion object {
        private const val TAG = "YoRadar::CyteNexClient"
        private const val ANALYTICS_ACTION_AUTH: String = "auth"
        private const val ANALYTICS_ACTION_TILE: String = "tile"
    }

    private fun logRequest(action: String) {
        Analytics.logEvent(
            "radar_foreca",
            mapOf("action" to action),
        )
    }
}
