package items

import app.organizer.LandscapeViewItem

/**
 * Clears what a landscape item shows of an action (its selection, highlight and activation) before
 * the item leaves its list, so a recycled view does not carry it over.
 */
object ActionsHolder {
    @JvmStatic
    fun clear(item: Any?) {
        val viewItem = item as? LandscapeViewItem ?: return
        viewItem.selected = false
        viewItem.highlighted = false
        viewItem.isActivated = false
    }
}
