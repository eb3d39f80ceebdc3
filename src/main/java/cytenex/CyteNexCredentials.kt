package cytenex

import yo.lib.mp.model.radar.AuthenticationData

/**
 * A token for the radar tile server known beforehand, used instead of asking the server for one.
 */
class CyteNexCredentials(private val authenticationData: AuthenticationData) {
    fun getAuthenticationData(): AuthenticationData = authenticationData
}
