package notification

import app.widget.forecast.Insets2
import yo.lib.mp.model.location.LocationInfo

/**
 * Local hour of a forecast time cell from the cell layout (first hour in right, interval in top).
 */
object CellTimeHelper {
    @JvmStatic
    fun computeHour(cellIndex: Int, layout: Insets2, isCachedDay: Boolean, info: LocationInfo?): Float =
        (layout.right + cellIndex * layout.top).toFloat()
}
