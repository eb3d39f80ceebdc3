/*
 * Shows, refreshes and closes the support action bar mode from an ActionModeState, and passes its
 * item clicks and its end to the callback. onActionModeStateChanged is the entry point: it starts
 * a mode when the state is started and none is open, invalidates an open one, and finishes it
 * otherwise.
 */
package app.landscape.ui2

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.core2.writeLog
import app.organizer.ActionModeState
import yo.app.R.menu as MenuIds
import yo.app.R.id as R2
import androidx.appcompat.view.ActionMode

class ActionModeStateUiController(private val activity: AppCompatActivity) {
    /**
     * Receives item codes and the end of the mode; once clearCallback runs, both are dropped.
     */
    var callback: ActionModeCallback? = null
    private var actionMode: ActionMode? = null

    /**
     * finish() makes the framework call onDestroyActionMode, so the callback hears of the end
     * before the field is cleared.
     */
    private fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    private fun startActionMode(actionModeState: ActionModeState) {
        val tag = "ActionModeStateUiController"
        writeLog(tag, "startActionMode")
        activity.startSupportActionMode(object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                // Clicks are always reported as handled; MenuItemCodes turns the item into a code
                // before it reaches the callback.
                val itemCode = MenuItemCodes.codeOf(menuItem)
                writeLog(tag, "onActionItemClicked: $itemCode")
                callback?.onActionSelected(itemCode)
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                writeLog(tag, "onDestroyActionMode")
                callback?.onActionModeFinished()
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                val reassignButton = menu.findItem(R2.actionReassign)
                val upButton = menu.findItem(R2.actionMoveUp)
                val downButton = menu.findItem(R2.actionMoveDown)
                val deleteButton = menu.findItem(R2.actionDelete)
                // Each of the four items is shown only if the state's action set holds the number
                // it is checked against here, and its title is the label for that same number.
                val hasDeleteAction = actionModeState.actions.hasAction(4096)
                deleteButton.setVisible(hasDeleteAction)
                val labels = ActionModeState.labels
                deleteButton.setTitle(labels.labelFor(4096))
                val hasReassignAction = actionModeState.actions.hasAction(268435456)
                reassignButton.setVisible(hasReassignAction)
                reassignButton.setTitle(labels.labelFor(268435456))
                val hasMoveUpAction = actionModeState.actions.hasAction(1)
                upButton.setVisible(hasMoveUpAction)
                upButton.setTitle(labels.labelFor(1))
                val hasMoveDownAction = actionModeState.actions.hasAction(16)
                downButton.setVisible(hasMoveDownAction)
                downButton.setTitle(labels.labelFor(16))
                return false
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                // The open mode is known only through this assignment; the value returned by
                // startSupportActionMode is not kept.
                mode.menuInflater.inflate(MenuIds.action_mode, menu)
                actionMode = mode
                return true
            }
        })
    }

    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        val tag = "ActionModeStateUiController"

        val myActionMode = actionMode
        writeLog(tag, "onActionModeStateChanged: myActionMode=$myActionMode, state changed to $actionModeState")
        val started = actionModeState.started
        if (!started) {
            finishActionMode()
        } else if (actionMode == null && started) {
            startActionMode(actionModeState)
        } else if (actionMode != null && started) {
            // Invalidating makes the framework run onPrepareActionMode again, which re-applies
            // visibility and titles from the state passed when this mode was started.
            actionMode!!.invalidate()
        }
    }

    fun clearCallback() {
        callback = null
    }
}
