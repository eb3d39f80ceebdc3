/*
 * On any event, sets the held view to GONE, removing it from layout.
 */
package app.landscape

import android.view.View
import rs.lib.mp.event.EventListener

class HideViewListener(private val view: View) : EventListener<Any> {
    override fun onEvent(event: Any) {
        view.visibility = View.GONE
    }
}
