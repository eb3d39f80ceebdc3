package app.landscape.ui2

/**
 * Told what happens in the organizer's action mode.
 */
interface ActionModeCallback {
    fun onActionSelected(code: Int)

    fun onActionModeFinished()
}
