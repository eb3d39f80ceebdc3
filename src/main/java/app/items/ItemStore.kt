package app.items

import rs.lib.mp.time.Moment

/**
 * Remembers, per widget, the forecast item last clicked and, per location, the time the user
 * selected, so that a redraw shows the same selection.
 */
class ItemStore {
    private val itemIds = HashMap<Int, Int>()
    private val selections = HashMap<String, Long>()

    fun setItemId(widgetId: Int, itemId: Int) {
        itemIds[widgetId] = itemId
    }

    fun saveItem(locationId: String, moment: Moment) {
        selections[locationId] = if (moment.isLive) 0L else moment.getLocalTime()
    }
}
