package organizer

import app.organizer.DialogState

/**
 * The organizer's create-landscape panel: shown or not, and whether a creation has just started
 * (the list then scrolls the panel to the top).
 */
class CreateLandscapeState(visible: Boolean = false) : DialogState(visible) {
    @JvmField
    var started = false
}
