package i18n

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.Task2
import java.util.Locale

/**
 * The app's localisation lookup. Texts are looked up by their English key; no locale data ships
 * with the app, so the key itself is the text.
 */
object Strings {
    private var localeId: String? = null

    /**
     * Dispatched when the locale or its table changes.
     */
    @JvmField
    val changed = EventSignal<Event>()

    @JvmStatic
    val onChange: EventSignal<Event> get() = changed

    @JvmStatic
    val localeChanged: EventSignal<Event> get() = changed

    /** Set where the project's social link is not to be shown. */
    @JvmStatic
    var isFacebookHidden = false

    /** Whether the Arabic locale is offered (the screenshot locales). */
    var arabicEnabled = false

    @JvmStatic
    val isRtl: Boolean
        get() {
            val lang = getLanguage(getLocale())
            return lang == "ar" || lang == "he" || lang == "iw" || lang == "fa" || lang == "ur"
        }

    @JvmStatic
    val rightToLeft: Boolean get() = isRtl

    @JvmStatic
    fun get(key: String): String = key

    @JvmStatic fun getAppName(): String = get("YoWindow")

    /**
     * The label of a button that starts a rewarded video.
     */
    @JvmStatic
    fun watchVideoLabel(): String = get("Watch video")

    /**
     * The name of the settings screen, the first step of a path to a setting.
     */
    @JvmStatic
    fun settingsRoot(): String = get("Settings")

    /**
     * The load of the locale table; none ships, so there is nothing to load.
     */
    @JvmStatic
    val task: Task2? get() = null

    // Other names that callers use for the lookup.
    @JvmStatic fun localize(key: String): String = get(key)
    @JvmStatic fun translate(key: String): String = get(key)
    @JvmStatic fun g(key: String): String = get(key)
    @JvmStatic fun getString(key: String): String = get(key)
    @JvmStatic fun localized(key: String): String = get(key)
    @JvmStatic fun text(key: String): String = get(key)

    /**
     * Looks the pattern up and puts the arguments in place of {0}, {1}, ...
     */
    @JvmStatic
    fun format(key: String, vararg args: Any?): String = formatKeepLocal(get(key), *args)

    /**
     * Puts the arguments in place of {0}, {1}, ... without looking the pattern up.
     */
    @JvmStatic
    fun formatKeepLocal(pattern: String, vararg args: Any?): String {
        var s = pattern
        for (i in args.indices) {
            s = s.replace("{$i}", args[i].toString())
        }
        return s
    }

    @JvmStatic
    fun localizeFormat(key: String, vararg args: Any?): String = format(key, *args)

    @JvmStatic
    fun getLocale(): String? = localeId ?: Locale.getDefault().toLanguageTag()

    @JvmStatic
    fun currentLocale(): String? = getLocale()

    @JvmStatic
    fun getLocaleTag(): String? = getLocale()

    /** The short date pattern (weekday, month, day) of the given language. */
    @JvmStatic
    fun getPattern(localeTag: String?): String =
        android.text.format.DateFormat.getBestDateTimePattern(java.util.Locale.forLanguageTag((localeTag ?: "en").replace('_', '-')), "EEEMMMd")

    @JvmStatic
    fun localeTag(): String? = getLocale()

    /**
     * The language part of a locale id such as "pt-BR" or "pt_BR".
     */
    @JvmStatic
    fun getLanguage(locale: String?): String = (locale ?: "").split('-', '_')[0].lowercase(Locale.ENGLISH)

    @JvmStatic
    fun languageOf(locale: String?): String = getLanguage(locale)

    @JvmStatic
    fun currentLanguage(): String? = getLanguage(getLocale())

    @JvmStatic
    fun isRussian(): Boolean = currentLanguage() == "ru"

    private fun country(): String = Locale.getDefault().country

    // The country of the device locale, which picks the default unit system.
    @JvmStatic fun isUsa(): Boolean = country() == "US"
    @JvmStatic fun isUk(): Boolean = country() == "GB"
    @JvmStatic fun isRussia(): Boolean = country() == "RU"
    @JvmStatic fun isFinland(): Boolean = country() == "FI"

    @JvmStatic
    fun setLocaleId(id: String?) {
        if (localeId == id) return
        localeId = id
        changed.dispatch(Event(Event.CHANGE))
    }

    @JvmStatic
    fun setLocale(id: String?) = setLocaleId(id)

    @JvmStatic
    fun applyLocaleId(id: String?) = setLocaleId(id)

    /**
     * The locale id for a language and country, such as "pt-BR", or the language alone.
     */
    @JvmStatic
    fun resolveLocaleId(language: String, country: String?): String =
        if (country.isNullOrEmpty()) language else "$language-$country"

    @JvmStatic
    fun toLanguage(localeId: String?): String = getLanguage(localeId)

    @JvmStatic
    fun accept(): String = get("Accept")

    @JvmStatic
    fun orEmpty(key: String?): String = if (key == null) "" else get(key)
}
