package ads

import consent.ConsentProvider

/**
 * Holds the ads consent that the host hands over at start.
 */
object AdsManager {
    @JvmStatic
    lateinit var consent: ConsentProvider
}
