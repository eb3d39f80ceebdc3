package organizer

import app.state3.AlertInfo

/**
 * Asks the organizer to show the dialog that creates a landscape.
 */
class ShowDialogEvent(@JvmField val dialog: AlertInfo)
