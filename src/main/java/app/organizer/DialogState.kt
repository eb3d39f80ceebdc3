package app.organizer

/**
 * Whether the panel's dialog is shown.
 */
class DialogState(var visible: Boolean = false)
