package app.lang

import android.content.res.Configuration
import core.AppHolder
import i18n.Strings
import java.util.Locale

/**
 * Runs the locale step of the app's start again for the locale Strings now has: the default
 * locale and the app's resources follow it, so that dates, numbers and Android texts match the
 * texts of the GL screens (which follow Strings' change signal).
 */
object AppStartup {
    fun restart() {
        val id = Strings.getLocale() ?: return
        val locale = Locale.forLanguageTag(id.replace('_', '-'))
        Locale.setDefault(locale)
        val resources = AppHolder.instance.androidContext.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
