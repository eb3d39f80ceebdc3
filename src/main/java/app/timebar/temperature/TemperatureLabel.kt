package app.timebar.temperature

/**
 * A temperature to show on the time bar at x (in the bar's coordinates); NaN shows no text.
 */
class TemperatureLabel(val value: Float, val x: Float)
