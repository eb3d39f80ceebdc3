package app.consent

import androidx.fragment.app.Fragment
import app.ui2.GdprController

/**
 * Ads consent on Android. The ads SDK and its consent form are not rebuilt (a plain stand-in): no
 * consent is given and none is asked for, so no form is ever shown over the fragment.
 */
class AndroidGdprController : GdprController {
    /**
     * The fragment a consent form would be shown over.
     */
    var fragment: Fragment? = null
        private set

    override fun hasConsent(): Boolean = false

    fun isConsentRequired(): Boolean = false

    fun attachFragment(fragment: Fragment) {
        this.fragment = fragment
    }
}
