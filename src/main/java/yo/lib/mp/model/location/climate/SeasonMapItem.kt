/*
 * Holds one season boundary as a millisecond date and a season id, and formats it back in the
 * "mm.dd:seasonId" form that SeasonMap parses. The copy constructor lets lookups hand out
 * independent items.
 */
package yo.lib.mp.model.location.climate

import app.time.DateTimeUtil
import app.time.TimeText

class SeasonMapItem {
    var date: Long = 0
    var seasonId: String

    constructor(item: SeasonMapItem) {
        date = item.date
        seasonId = item.seasonId
    }

    constructor(date: Long, seasonId: String) {
        this.date = date
        this.seasonId = seasonId
    }

    private fun formatDate(date: Long): String {
        val month = DateTimeUtil.getMonth(date)
        val dayOfMonth = DateTimeUtil.getDayOfMonth(date)
        // Adds one to the month from DateTimeUtil.getMonth and pads both parts to two digits.
        return TimeText.padTwoDigits(month + 1) + "." + TimeText.padTwoDigits(dayOfMonth)
    }

    override fun toString(): String {
        // A date of 0 marks an undated item, which prints as just the season id.
        val dateString = if (date != 0L) formatDate(date) + ":" else ""
        return dateString + seasonId
    }
}
