package app.moment.view

import layout.LayoutContainer
import rs.lib.mp.pixi.ColorSheet

/**
 * The page dots under a paged moment view: one dot a page, the selected page's dot opaque, the
 * others faint, centred in the view's width.
 */
class PageDots : LayoutContainer() {
    private var count = 0
    private var selected = 0
    private val dots = ArrayList<ColorSheet>()

    /** Dot size and gap, in pixels. */
    var dotSize = 6f

    init {
        setSize(0f, dotSize * 3)
    }

    fun setPageCount(value: Int) {
        if (count == value) return
        count = value
        invalidate()
    }

    fun setCount(value: Int) = setPageCount(value)

    fun setSelectedPage(value: Int) {
        if (selected == value) return
        selected = value
        invalidate()
    }

    fun setSelectedIndex(value: Int) = setSelectedPage(value)

    override fun doLayout() {
        while (dots.size < count) {
            val dot = ColorSheet()
            dot.color = 0xffffff
            dots.add(dot)
            addChild(dot)
        }
        while (dots.size > count) removeChild(dots.removeAt(dots.size - 1))
        val step = dotSize * 2
        var x = (width - (count * step - dotSize)) / 2
        for ((i, dot) in dots.withIndex()) {
            dot.setSize(dotSize, dotSize)
            dot.x = x
            dot.y = dotSize
            dot.alpha = if (i == selected) 1f else 0.4f
            x += step
        }
        // One dot's height with a dot's space above and below.
        if (height != dotSize * 3) height = dotSize * 3
    }
}
