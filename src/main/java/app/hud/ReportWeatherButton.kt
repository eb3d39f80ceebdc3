package app.hud

/** The HUD's report-weather button: WeatherReportButton. */
typealias ReportWeatherButton = WeatherReportButton
