/*
 * Listener for activity results that ignores every result it receives.
 */
package app.landscape

import app.activity2.ActivityResultController
import rs.lib.mp.event.EventListener

class EmptyEventListener : EventListener<ActivityResultController.ActivityResult> {
    override fun onEvent(event: ActivityResultController.ActivityResult) = Unit
}
