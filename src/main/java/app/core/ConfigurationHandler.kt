package app.core

import android.content.res.Configuration
import java.io.InputStream

/**
 * Takes the device's configuration changes and the locale tables that start-up and the locale
 * choice load. The tables' contents stay as shipped; it records which locales were loaded.
 */
class ConfigurationHandler {
    var configuration: Configuration? = null
        private set

    val loadedLocales = LinkedHashSet<String>()

    fun apply(newConfig: Configuration) {
        configuration = Configuration(newConfig)
    }

    fun load(stream: InputStream, localeId: String) {
        stream.use { it.readBytes() }
        loadedLocales.add(localeId)
    }

    fun loadLocale(stream: InputStream, localeId: String) = load(stream, localeId)
}
