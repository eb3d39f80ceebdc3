package app.hud

import app.tooltip.Control

/** A bar of the HUD over a skin; its alpha and colour names name the scheme values it takes. */
class HudBar : Control() {
    private var alphaName: String? = null
    private var colorName: String? = null

    fun getAlphaName(): String? = alphaName

    fun setAlphaName(value: String?) {
        alphaName = value
    }

    fun getColorName(): String? = colorName

    fun setColorName(value: String?) {
        colorName = value
    }
}
