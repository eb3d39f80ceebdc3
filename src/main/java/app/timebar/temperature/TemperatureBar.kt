package app.timebar.temperature

import layout.LayoutContainer

/**
 * The time bar's temperature strip, as the HUD places it and as the tutorials point at it.
 */
open class TemperatureBar : LayoutContainer()
