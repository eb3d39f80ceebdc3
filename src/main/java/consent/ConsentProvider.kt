package consent

import app.ui2.GdprController

/**
 * Ads consent. The ads SDK and its consent form are not rebuilt (a plain stand-in): no consent
 * is given, so ads ask for none.
 */
class ConsentProvider {
    private val adHost = GdprController { false }

    fun getConsent(): ConsentProvider = this

    fun getAdHost(): GdprController = adHost
}
