package app.tooltip

import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.Group
import rs.lib.mp.pixi.TextureSprite

/**
 * Background sheet plus a pointer sprite; the pointer sits outside the background, above it or
 * below it.
 */
class TooltipSkin(val pointer: TextureSprite) : Group() {
    private var align = 2
    private val background = ColorSheet()
    private var pointerX = Float.NaN

    init {
        addChild(background)
        addChild(pointer)
    }

    override fun layout() {
        val w = width
        // Layout waits until a width has been set.
        if (w.isNaN()) {
            return
        }

        // 2 - pointer on top pointing up, 1 - pointer at the bottom pointing down
        when (align) {
            2 -> {
                pointer.scaleY = 1f
                // A negative scaleY flips the pointer, so y is moved by its height so it sits
                // flush under the bottom edge.
                pointer.y = -pointer.height
            }
            1 -> {
                pointer.scaleY = -1f
                pointer.y = height + pointer.height
            }
            else -> throw Error("Unexpected align=$align")
        }
        val pointerX = pointerX
        val pointerHalf = pointer.width / 2

        // NaN means no target x, so the pointer is centred; otherwise it is clamped so it stays
        // within the background. Example: width 100, pointer 10 wide, pointerX 98 gives a centre of 95.
        val x = if (pointerX.isNaN()) (width / 2 - pointer.width / 2) else (pointerX.coerceAtMost(width - pointerHalf).coerceAtLeast(pointerHalf) - pointerHalf)

        pointer.x = x
        background.setSize(width, height)
    }

    fun setAlign(value: Int) {
        if (align == value) {
            return
        }
        align = value
        layout()
    }

    fun setPointerX(value: Float) {
        pointerX = value
        layout()
    }

    override var color: Int
        get() = super.color
        set(value) {
            // Background and pointer share one colour, so the popup is tinted as a single shape.
            background.color = value
            pointer.setColorLight(value)
        }
}
