package organizer

import app.organizer.LandscapeViewItem
import app.state3.AlertInfo

/**
 * Asks the organizer screen to offer the unlock dialog for a locked landscape (info); a
 * cancelable state opens it, another closes it.
 */
class UnlockDialogState(@JvmField val info: LandscapeViewItem, open: Boolean = true) : AlertInfo(open) {
    init {
        cancelable = open
    }
}
