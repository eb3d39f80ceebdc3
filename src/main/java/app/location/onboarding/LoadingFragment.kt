/*
 * Shows a static placeholder page while the onboarding controller waits for a geo or IP location
 * result; it holds no state and has no buttons.
 */
package app.location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseFragment
import yo.app.R

class LoadingFragment : BaseFragment() {
    init {
        fragmentName = "LoadingFragment"
    }

    override val isImmersive: Boolean
        get() {
            return false
        }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.loading_fragment, container, false)
    }
}
