package app.ui3

/** The tablet inspector folder's indicator: the temperature of the main moment. */
typealias TemperatureWidget = TemperatureIndicator
