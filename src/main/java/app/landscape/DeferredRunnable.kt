/*
 * Callback that calls the fragment's onSupportReady unless the fragment was disposed.
 */
package app.landscape

import app.core2.Callback

class DeferredRunnable(private val fragment: MainFragment) : Callback {
    override fun run() {
        if (fragment.isDisposed) return
        fragment.onSupportReady()
    }
}
