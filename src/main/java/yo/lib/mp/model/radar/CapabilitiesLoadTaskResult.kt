/*
 * Pairs authentication data with capabilities; either may be null and stay reassignable.
 */
package yo.lib.mp.model.radar

class CapabilitiesLoadTaskResult(
    @JvmField var authenticationData: AuthenticationData?,
    @JvmField var capabilities: Capabilities?
)
