package rs.lib.mp.gl.ui

import rs.lib.mp.pixi.ColorSheet

/**
 * A control's background skin: a sheet of one colour at a low opacity (alphaLevel, 0..255). While
 * highlighted (a control a tutorial points at) it is drawn opaque.
 */
class AlphaSkin : ColorSheet() {
    var alphaLevel = 0xff
        set(value) {
            field = value
            updateAlpha()
        }

    var isHighlighted = false
        private set

    fun startHighlight() {
        isHighlighted = true
        updateAlpha()
    }

    fun stopHighlight() {
        isHighlighted = false
        updateAlpha()
    }

    private fun updateAlpha() {
        alpha = if (isHighlighted) 1f else alphaLevel / 255f
    }
}
