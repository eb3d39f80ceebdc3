package app.ui3

/** The inspector folder's indicator: the time indicator of the main moment. */
typealias TemperatureIndicator = TimeIndicator
