package app.landscape.ui2

import android.view.MenuItem
import yo.app.R

/**
 * The action code of an action-mode menu item, the same codes as ActionModeState's actions.
 */
object MenuItemCodes {
    fun codeOf(item: MenuItem): Int {
        return when (item.itemId) {
            R.id.actionDelete -> 4096
            R.id.actionReassign -> 268435456
            R.id.actionMoveUp -> 1
            R.id.actionMoveDown -> 16
            else -> 0
        }
    }
}
