/*
 * Hides progress on every event, even after disposal, then, if the fragment is still live,
 * resolves the stored URI and applies that landscape.
 */
package app.landscape

import android.net.Uri
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class ApplyUriListener(
    private val fragment: MainFragment,
    private val uri: Uri
) : EventListener<Event> {

    override fun onEvent(event: Event) {
        fragment.hideProgress()
        if (fragment.isDisposed) return
        fragment.applyLandscape(fragment.resolveUri(uri), true)
    }
}
