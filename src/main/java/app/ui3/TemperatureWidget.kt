package app.ui3

/** The tablet inspector folder's indicator: the time indicator of the main moment. */
typealias TemperatureWidget = TimeIndicator
