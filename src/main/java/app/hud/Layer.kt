package app.hud

/** The phone HUD's forecast panel controller, under the name the phone screen uses. */
typealias Layer = ForecastPanelController
