package organizer

import app.organizer.LandscapeViewItem
import app.state3.AlertInfo

/**
 * Asks the organizer screen to show a dialog, for the item at index when one is concerned.
 */
class ShowDialogEvent(@JvmField val dialog: AlertInfo, @JvmField val index: Int = -1, @JvmField val viewItem: LandscapeViewItem? = null)
