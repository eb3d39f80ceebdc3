/*
 * Stacks display objects top to bottom from the frame's y plus start padding. It aligns each item
 * horizontally within the resolved width, then shifts the stack down when it is shorter than the
 * resolved height. Its flow mirrors HorizontalLayout with the axes swapped and no right-to-left
 * mode. paddingLeft and paddingRight have no setters, so they stay 0.
 */
package app.graphics

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class VerticalLayout : Transformer {
    private var itemSpacing = 0f
    // 5 center, 6 right, 7 stretch, other values left
    private var crossAlignment = 4
    // 2 center, 3 bottom, other values top
    private var mainAlignment = 1
    private var paddingStart = 0f
    private var paddingLeft = 0f
    private var paddingEnd = 0f
    private var paddingRight = 0f
    private var discoverItems = true
    private var maxItemWidth = -1f
    private var fixedItemSize = -1f
    private var cacheSizes = false
    private var onChanged = EventSignal<Any>()
    private var itemSizeCache: MutableMap<Int, Float> = LinkedHashMap()
    private val discoveredItems = ArrayList<DisplayObject>()
    private var legacyAlignment = 2

    companion object {}

    override fun transform(items: ArrayList<DisplayObject>, frame: Frame?, bounds: Bounds?): Bounds {
        val x = frame?.x ?: 0f
        var y = (frame?.y ?: 0f)+paddingStart
        val w = frame?.width ?: 0f
        val h = frame?.height ?: 0f
        val mh = frame?.maxHeight ?: Float.POSITIVE_INFINITY
        val mw = frame?.maxWidth ?: Float.POSITIVE_INFINITY
        var minWidth = frame?.minWidth ?: Float.NaN
        var minHeight = frame?.minHeight ?: Float.NaN
        discoveredItems.clear()
        // With discovery on, the search for the widest item starts from maxItemWidth, whose
        // default of -1 lets any real width win; otherwise it starts from 0.
        var maxItemWidth = if (discoverItems) this.maxItemWidth else 0f
        for (i in 0 until items.size) {
            val item = items[i]
            item.y = floor(y)
            if (discoverItems) {
                if (cacheSizes) {
                    // Each index's height is stored the first time its cached value is NaN, then a
                    // change is signalled. An entry must already exist for every index, because
                    // the cast fails on a missing key.
                    if ((itemSizeCache[i] as Float).isNaN()) {
                        itemSizeCache[i] = DisplayUtil.getHeightOf(item)
                        onChanged.dispatch(null)
                    }
                }else {
                    val targetHeight = fixedItemSize
                    if (targetHeight >= 0) DisplayUtil.setHeightOf(item, targetHeight)
                }
            }
            // Height is read after any fixedItemSize resize, so the advance uses the new height.
            // Example from y 0 with heights 20 and 30 and spacing 4: items sit at 0 and 24, and y
            // ends at 58.
            y += DisplayUtil.getHeightOf(item) + itemSpacing
            maxItemWidth = max(maxItemWidth, DisplayUtil.getWidthOf(item))
            if (discoverItems) discoveredItems.add(item)
        }

        val discItems = if (discoverItems) discoveredItems else items
        var contentWidth = maxItemWidth + paddingLeft + paddingRight

        // Without a given minWidth, the column width is the widest item plus side padding, raised
        // to the frame width and capped by maxWidth.
        if (minWidth.isNaN()) minWidth = min(mw, max(w, contentWidth))

        for (item in discItems) {
            when (crossAlignment) {
                // Centering example: minWidth 100, item width 40, x 0, no padding gives (100 - 40)
                // / 2 = 30.
                5 ->
                    item.x = floor(x + paddingLeft + (minWidth - paddingLeft - paddingRight - DisplayUtil.getWidthOf(item)) / 2f)
                6 -> item.x = floor(x + minWidth - paddingRight - DisplayUtil.getWidthOf(item))
                7 -> {
                    item.x = floor(x + paddingLeft)
                    DisplayUtil.setWidthOf(item, minWidth - paddingLeft - paddingRight)
                }
                else -> item.x = floor(x + paddingLeft)
            }
        }
        // y has passed the last item plus one spacing, so that spacing is removed and end padding
        // added; the example gives 58 - 4 = 54.
        val contentHeight = y - itemSpacing + paddingEnd - (frame?.y ?: 0f)
        if (minHeight.isNaN()) minHeight = min(mh, max(h, contentHeight))
        // mainAlignment 3 moves items down by the whole slack and 2 by half of it. With minHeight
        // 80 and content 54, the shift is 26 or 13.
        if (contentHeight < minHeight) {
            val mdy = when(mainAlignment) {
                3 -> minHeight - contentHeight
                2 -> {(minHeight - contentHeight)/2}
                else -> 0f
            }
            if (mdy != 0f) for (item in discItems) {
                item.y = floor(item.y + mdy)
            }
        }
        discoveredItems.clear()
        val res = bounds ?: Bounds()
        // Stretched items were set to fill minWidth, so that value is reported as the content
        // width.
        contentWidth = if (crossAlignment == 7) minWidth else contentWidth
        res.right = contentWidth
        res.bottom = contentHeight
        res.left = minWidth
        res.top = minHeight
        return res
    }

    fun setItemSpacing(value: Float) {
        if (itemSpacing == value) return
        itemSpacing = value
        onChanged.dispatch(null)
    }

    fun setCrossAlignment(value: Int) {
        if (crossAlignment == value) return
        crossAlignment = value
        onChanged.dispatch(null)
    }

    fun setPaddingEnd(value: Float) {
        if (paddingEnd == value) return
        paddingEnd = value
        onChanged.dispatch(null)
    }

    fun setPaddingStart(value: Float) {
        if (paddingStart == value) return
        paddingStart = value
        onChanged.dispatch(null)
    }

    /**
     * Like the other setters, it signals only on a real change, so listeners are not rerun for
     * repeated values.
     */
    fun setMainAlignment(value: Int) {
        if (mainAlignment == value) return
            mainAlignment = value
        onChanged.dispatch(null)
    }

}
