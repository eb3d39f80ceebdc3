package app.locale

import yo.app.R

/**
 * The raw resources that hold the app's texts, by locale name; a locale without one is not
 * shipped.
 */
object LocaleResources {
    val resourceIds: Map<String, Int> = mapOf("en" to R.raw.locale_en)
}
