package app.timebar.temperature

/**
 * The time bar's temperature strip, as the HUD places it and as the tutorials point at it.
 */
typealias TemperatureBar = TimeBarView
