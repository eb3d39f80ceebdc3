/*
 * A horizontal strip that shows one white-tinted ImageView per WeatherCell in a row of square
 * slots. setWeatherCells rebuilds all child views from the list and requests a layout. onLayout
 * then places the children one after another, left-to-right or right-to-left depending on layout
 * direction, starting one margin in from the edge. Children take their layout params from
 * cellWidth when they are created, but onLayout and onMeasure read cellWidth and spacing at the
 * moment they run. onMeasure takes the full offered width and a height of one cell.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.core2.Config
import app.util4.DisplayUtils
import model.WeatherCell

class WeatherCellsBar @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    @JvmField
    var spacing: Int

    //cell width and height in pixels including padding
    private var cellWidth: Int
    private var cells: List<WeatherCell>
    private var placeholder: Boolean
    /**
     * Builds four cells from the same icon. placeholder is set only after setWeatherCells, because
     * that call resets it to false.
     */
    fun populateSample() {
        val cells: MutableList<WeatherCell> = ArrayList<WeatherCell>()
        var i = 1
        while (i < 5) {
            cells.add(WeatherCell(yo.app.R.drawable.weather_icons_color_large_01, false))
            i++
        }
        setWeatherCells(cells)
        placeholder = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val margin: Int = resources.getDimensionPixelSize(yo.app.R.dimen.double_content_margin)
        var x: Int = 0
        if (DisplayUtils.isRtl(this)) {
            x = right - left
        }
        // The start edge is shifted by the double content margin, with the sign chosen by the
        // layout direction through sumIntsWithSign.
        x += DisplayUtils.sumIntsWithSign(DisplayUtils.isRtl(this), margin)
        val y: Int = getPaddingTop()
        if (childCount == 0) {
            return
        }
        if (cells.isEmpty()) {
            return
        }
        // spacing / 2 is integer division before the rounding, so spacing 5 gives a halfSpacing of
        // 2.
        val halfSpacing: Int = Math.round((spacing / 2).toFloat())
        // Child i is paired with cell i, which relies on setWeatherCells having added exactly one
        // child per cell.
        for (i in cells.indices) {
            val child: View = getChildAt(i)
            var newX: Int = x + DisplayUtils.sumIntsWithSign(DisplayUtils.isRtl(this), cellWidth, spacing)
            // In RTL the cells advance to the left, so the edges are swapped
            if (DisplayUtils.isRtl(this)) {
                val tmpX: Int = x
                x = newX
                newX = tmpX
            }
            val w: Int = cellWidth
            var h: Int = w
            // Each slot is cellWidth + spacing wide and cellWidth tall. With cellWidth 48 and
            // spacing 8 the slot is 56 by 48, and 4 px of side padding leaves 48 px for the icon.
            child.layout(x, y, newX, y + h)
            child.setPadding(halfSpacing, child.getPaddingTop(), halfSpacing, child.getPaddingBottom())
            // In RTL, x already took the far edge during the swap, so only LTR needs to advance it
            // here.
            if (!DisplayUtils.isRtl(this)) {
                x = newX
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        // The bar is exactly one cell tall, whatever the cells contain.
        var height: Int = cellWidth
        for (cell in cells) {
            if (cell.isEmpty()) {
                break
            }
        }
        setMeasuredDimension(width, height)
    }

    fun setWeatherCells(cells: List<WeatherCell>) {
        placeholder = false
        this.cells = cells
        removeAllViews()
        // With no cells there are no children, and isPlaceholder reports true.
        if (cells.isEmpty()) return
        for (i in cells.indices) {
            val view: ImageView = ImageView(getContext())
            view.setColorFilter(Color.WHITE)
            view.setLayoutParams(ViewGroup.LayoutParams(cellWidth, cellWidth))
            val cell: WeatherCell = cells[i]
            // Empty cells get no image but still take up a slot in the row.
            if (!cell.isEmpty()) {
                view.setImageResource(cells[i].iconId)
                view.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
            // INVISIBLE rather than GONE, so a hidden cell keeps its space.
            view.setVisibility(if (cell.visible) View.VISIBLE else View.INVISIBLE)
            // Highlighted cells get a colored background only while Config.vibrationEnabled is
            // set.
            if (Config.vibrationEnabled && cell.highlighted) {
                view.setBackgroundColor(0x5500ff00)
            }
            addView(view)
        }
        // The new children have no position until onLayout runs, hence the layout request.
        invalidate()
        requestLayout()
    }

    /**
     * True when there are no cells or the cells came from populateSample.
     */
    val isPlaceholder: Boolean
        get() = cells.isEmpty() || placeholder

    /**
     * Does not relayout and does not change the layout params of existing children; it takes
     * effect on the next layout or setWeatherCells.
     */
    fun setCellWidth(cellWidth: Int) {
        this.cellWidth = cellWidth
    }

    init {
        placeholder = false
        spacing = 0
        // Cell width in pixels until setCellWidth is called.
        cellWidth = 48
        cells = listOf<WeatherCell>()
    }
}
