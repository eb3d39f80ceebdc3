package coverimage

import android.content.Context
import android.content.res.Configuration
import platform.FeatureFlags
import yo.app.R.dimen as DimenIds
import app.util3.ScreenSize
import kotlin.math.floor
import kotlin.math.roundToInt

object CoverLayout {
    private const val wholeStepTolerance = 0.25f

    /**
     * Splits [width] into cells close to [height] wide. A leftover fraction of a cell counts as at least
     * [wholeStepTolerance] of one, and a fraction above 1 - [wholeStepTolerance] counts as a whole extra cell.
     * @return width of one cell
     */
    private fun columnsForSize(width: Int, height: Int): Int {
        // Despite the name, the result divides width by the fractional cell count. Example: width
        // 1000, height 300 gives ratio 3.33, so 1000 / 3.33 ≈ 300.
        val aspectRatio = width.toFloat() / height
        val wholeAspectRatio = floor(aspectRatio)
        // Fractional part of the ratio; 0 when width is an exact multiple of height.
        val resolution = aspectRatio % 1;
        // Example: width 1000, height 450 gives ratio 2.22, fraction 0.22 raised to 0.25, so 1000
        // / 2.25 ≈ 444.
        var columnCount = (width / (resolution.coerceAtLeast(wholeStepTolerance) + wholeAspectRatio)).roundToInt()
        // Example: width 1000, height 260 gives ratio 3.85, fraction 0.85 above 0.75, so the
        // divisor becomes 3 + 1 + 0.25 and the result is 1000 / 4.25 ≈ 235.
        if (resolution > 1 - wholeStepTolerance) {
            columnCount = (width / (wholeAspectRatio + 1.0f + wholeStepTolerance)).roundToInt()
        }
        return columnCount
    }

    fun getColumnCount(context: Context): Int {
        val widthPx = context.resources.getDimension(DimenIds.coverCellWidth).roundToInt()
        val screenSize = ScreenSize.getScreenSize(context)
        val screenShortestDimension = screenSize[0].coerceAtMost(screenSize[1])
        val margin = context.resources.getDimensionPixelSize(DimenIds.coverMargin) * 2
        // In landscape split layout the first screen dimension is used instead of the shortest
        // one.
        if (FeatureFlags.isSplitLayout() && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return columnsForSize(screenSize[0] - margin, widthPx)
        }
        return columnsForSize(screenShortestDimension - margin, widthPx)
    }

    fun getCellSize(context: Context): Int {
        val columnCount = getColumnCount(context)
        val screenSize = ScreenSize.getScreenSize(context)
        // Divides the shortest screen side with no margin subtracted, unlike getColumnCount.
        return screenSize[0].coerceAtMost(screenSize[1]) / columnCount
    }

}
