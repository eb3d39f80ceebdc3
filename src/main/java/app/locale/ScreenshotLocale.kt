package app.locale

/**
 * The locales the screenshot flow takes its shots in, one after another: those of CityLocales.
 */
object ScreenshotLocale {
    val localeInfos: List<CityLocales.LocaleInfo>
        get() = CityLocales.getCityList()
}
