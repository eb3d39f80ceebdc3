package app.landscape

import app.activity.BaseFragment

/**
 * The main screen's fragment: hosts the landscape window of the home location.
 */
class MainFragment : BaseFragment() {
    var isDisposed = false
        private set

    override fun doDestroy() {
        isDisposed = true
    }

    companion object {
        @JvmField
        var debugLogging = false
    }
}
