/*
 * Places display objects in a row from the frame's x plus start padding, running leftward only
 * when rightToLeft is set and the locale is right-to-left. It aligns each item across the row
 * within the resolved height. When the row is narrower than the resolved width, it shifts all
 * items along the row. Setters dispatch onChanged only when a value actually changes. The returned
 * Bounds carries content width and height in right and bottom, and the resolved width and height
 * in left and top.
 */
package app.graphics

import i18n.Strings
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class HorizontalLayout : Transformer {
    private var itemSpacing = 0f
    // 2 center, 3 bottom, 4 stretch, other values top
    private var crossAlignment = 1
    // 6 center, 7 end, other values keep items at the start
    private var mainAlignment = 5
    private var paddingStart = 0f
    private var paddingTop = 0f
    private var paddingEnd = 0f
    private var paddingBottom = 0f
    @JvmField
    var rightToLeft = false
    private var discoverItems = true
    private var maxItemHeight = -1f
    private var fixedItemSize = -1f
    private var cacheSizes = false
    private var onChanged = EventSignal<Any>()
    private var itemSizeCache: MutableMap<Int, Float> = LinkedHashMap()
    private val discoveredItems = ArrayList<DisplayObject>()
    private var legacyAlignment = 6

    companion object {}

    override fun transform(items: ArrayList<DisplayObject>, frame: Frame?, result: Bounds?): Bounds {
        // m is the direction sign, so with -1 both the start padding and each advance move x
        // leftward.
        val m = if (rightToLeft && Strings.isRtl) -1 else 1
        var x = (frame?.x ?: 0f) + paddingStart * m
        val y = frame?.y ?: 0f
        val w = frame?.width ?: 0f
        val h = frame?.height ?: 0f
        val mh = frame?.maxHeight ?: Float.POSITIVE_INFINITY
        val mw = frame?.maxWidth ?: Float.POSITIVE_INFINITY
        var minWidth = frame?.minWidth ?: Float.NaN
        var minHeight = frame?.minHeight ?: Float.NaN
        discoveredItems.clear()
        // With discovery on, the search for the tallest item starts from maxItemHeight, whose
        // default of -1 lets any real height win; otherwise it starts from 0.
        var maxItemHeight = if (discoverItems) this.maxItemHeight else 0f
        for (i in 0 until items.size) {
            val item = items[i]
            val vw = DisplayUtil.getWidthOf(item)
            // in right-to-left mode the item ends at the current position
            item.x = floor(x) - if (m == -1) vw else 0f
            if (discoverItems) {
                if (cacheSizes) {
                    // Each index's width is stored the first time its cached value is NaN, then a
                    // change is signalled. The cache must already hold an entry for every index,
                    // because the cast fails on a missing key.
                    if ((itemSizeCache[i] as Float).isNaN()) {
                        itemSizeCache[i] = vw
                        onChanged.dispatch(null)
                    }
                }else {
                    val targetWidth = fixedItemSize
                    if (targetWidth >= 0) DisplayUtil.setWidthOf(item, targetWidth)
                }
            }
            // vw was read before any fixedItemSize resize, so both the position and the advance
            // use the width the item had on entry. Example, left to right from x 10, widths 30 and
            // 20, spacing 5: items land at 10 and 45, and x ends at 70.
            x += (vw + itemSpacing) * m
            maxItemHeight = max(maxItemHeight, DisplayUtil.getHeightOf(item))
            if (discoverItems) discoveredItems.add(item)
        }

        val discItems = if (discoverItems) discoveredItems else items
        var contentHeight = maxItemHeight + paddingTop + paddingBottom

        // Without a given minHeight, the row height is the content height raised to the frame
        // height and capped by maxHeight; content 40, frame 30 and max 100 give 40.
        if (minHeight.isNaN()) minHeight = min(mh, max(h, contentHeight))

        for (item in discItems) {
            when (crossAlignment) {
                // Centering example: minHeight 40, padding 5 top and bottom, item height 10, y 0
                // gives 5 + (40 - 5 - 5 - 10) / 2 = 15.
                2 ->
                    item.y = floor(y + paddingTop + (minHeight - paddingTop - paddingBottom - DisplayUtil.getHeightOf(item)) / 2f)
                3 -> item.y = floor(y + minHeight - paddingBottom - DisplayUtil.getHeightOf(item))
                4 -> {
                    item.y = floor(y + paddingTop)
                    DisplayUtil.setHeightOf(item, minHeight - paddingTop - paddingBottom)
                }
                else -> item.y = floor(y + paddingTop)
            }
        }
        // x has passed the last item plus one spacing, so the spacing is removed and end padding
        // added in the walk's direction; abs keeps right-to-left widths positive. In the example
        // with zero padding: 70 - 5 - 10 = 55.
        val contentWidth = abs(x + (paddingEnd - itemSpacing) * m - (frame?.x ?: 0f))
        if (minWidth.isNaN()) minWidth = min(mw, max(w, contentWidth))
        // mainAlignment 7 shifts items by the whole slack and 6 by half of it. For example,
        // minWidth 75 with content 55 gives a shift of 20 or 10. The shift is added as is, also in
        // right-to-left mode.
        if (contentWidth < minWidth) {
            val mdx = when(mainAlignment) {
                7 -> minWidth - contentWidth
                6 -> {(minWidth - contentWidth)/2}
                else -> 0f
            }
            if (mdx != 0f) for (item in discItems) {
                item.x = floor(item.x + mdx)
            }
        }
        // Emptied again so the layout keeps no item references between calls.
        discoveredItems.clear()
        val res = result ?: Bounds()
        res.right = contentWidth
        // Stretched items were sized to fill minHeight, so that value is reported as the content
        // height.
        contentHeight = if (crossAlignment == 4) minHeight else contentHeight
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

    fun setMainAlignment(value: Int) {
        if (mainAlignment == value) return
        mainAlignment = value
        onChanged.dispatch(null)
    }

    /**
     * Each side setter may dispatch on its own, so one call can send up to four change signals.
     */
    fun setPadding(value: Float) {
        setPaddingStart(value)
        setPaddingEnd(value)
        setPaddingTop(value)
        setPaddingBottom(value)
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) return
        paddingBottom = value
        onChanged.dispatch(null)
    }

    fun setPaddingStart(value: Float) {
        if (paddingStart == value) return
        paddingStart = value
        onChanged.dispatch(null)
    }

    fun setPaddingEnd(value: Float) {
        if (paddingEnd == value) return
        paddingEnd = value
        onChanged.dispatch(null)
    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) return
        paddingTop = value
        onChanged.dispatch(null)
    }

    fun setCrossAlignment(value: Int) {
        if (crossAlignment == value) return
        crossAlignment = value
        onChanged.dispatch(null)
    }

}
