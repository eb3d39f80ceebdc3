package app.organizer

/**
 * Whether the panel's dialog is shown.
 */
open class DialogState(var visible: Boolean = false)
