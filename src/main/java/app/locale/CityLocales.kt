/*
 * Keeps a fixed table of locale entries, each with its own city names for numbered shots.
 * findLocale picks the entry that best fits a locale string, and applyLocale switches the app to
 * that entry. The table is built once, on first use, through the lazy loadedCityList, and the same
 * list object is shared by getCityList and findLocale. applyLocale loads the entry's raw locale
 * resource, sets Strings and restarts AppStartup. It then sets the unit system and time format
 * later, on the worker thread. It does nothing if no resource id exists for the entry's language.
 */
package app.locale

import core.AppHolder
import app.core.AppHost
import app.lang.AppStartup
import i18n.Strings
import app.core2.getWorkerThread
import app.core2.logInfo
import app.time.TimeFormat
import app.time.ViewItem
import app.util3.Utils
import units.UnitSystems
import yo.app.R
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

object CityLocales {
    /**
     * One locale entry. When language is set, applyLocale uses it instead of localeCode to pick
     * resources, and findLocale uses it for language matching, so "en_us", "en_australia" and
     * "en_canada" all resolve to "en".
     */
    class LocaleInfo {
        @JvmField
        var localeCode: String? = null
        @JvmField
        var language: String? = null
        /**
         * Passed to UnitSystems.setSystem by applyLocale. When it is null, "metric" is used
         * instead.
         */
        @JvmField
        var country: String? = null
        private var highlighted = false

        /**
         * Maps a shot id to this locale's city name. A shot id missing here falls back to
         * cityAliases in getCityName.
         */
        val cityNames: MutableMap<String, String> = LinkedHashMap()
        /**
         * String values keyed by shot id, like cityNames. Only some entries fill it, mostly for
         * shot "9".
         */
        val codes: MutableMap<String, String> = LinkedHashMap()

        /**
         * Looks up the locale's own name first, then the shared alias. For example, the "de" entry
         * has no "5", so it returns "Tokyo". An id found in neither map, such as "14", makes
         * checkNotNull throw IllegalStateException.
         */
        fun getCityName(shotId: String): String {
            return checkNotNull(cityNames.get(shotId) ?: cityAliases[shotId])
        }

        fun setHighlighted(highlighted: Boolean) {
            this.highlighted = highlighted
        }

        companion object {
            // Default city names used when a locale has no own name for a shot
            private val cityAliases: Map<String, String> = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "3" to "New York",
                "4" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "7" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean",
            )
        }
    }

    /**
     * Entries are appended in a fixed order, and findLocale depends on that order: the first entry
     * is its fallback, and among entries of the same language the later one wins.
     */
    private fun createCities(): ArrayList<LocaleInfo> {
        val list = ArrayList<LocaleInfo>()
        var info: LocaleInfo

        // Index 0, so findLocale returns this entry whenever nothing matches.
        info = LocaleInfo()
        info.localeCode = "en"
        info.language = "en"
        info.cityNames.put("1", "Oxford")
        info.cityNames.put("9", "London")
        info.codes["9"] = "1717"
        list.add(info)

        // No language is set, so both resource lookup and language matching use "ru".
        info = LocaleInfo()
        info.localeCode = "ru"
        info.cityNames.put("1", "Екатеринбург")
        info.cityNames.put("3", "Нью-Йорк")
        info.cityNames.put("4", "Бали")
        info.cityNames.put("5", "Токио")
        info.cityNames.put("6", "Прага")
        info.cityNames.put("7", "Мансфилд")
        info.cityNames.put("8", "Инсбрук")
        info.cityNames.put("9", "Москва")
        info.codes.put("10", "1080")
        info.cityNames.put("10", "Будапешт")
        info.cityNames.put("11", "Екатеринбург")
        info.cityNames.put("12", "Екатеринбург")
        info.country = "russia"
        list.add(info)

        // The only entry whose localeCode is "en_us", so it is the only one that gets the 12-hour
        // "h:mm:ss" format in applyLocale.
        info = LocaleInfo()
        info.localeCode = "en_us"
        info.language = "en"
        info.cityNames.put("1", "Harward")
        info.cityNames.put("4", "Hawaii")
        info.cityNames.put("9", "New York")
        info.codes["9"] = "640"
        info.country = "us"
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "ja"
        info.cityNames.put("1", "京")
        info.cityNames.put("4", "バリ")
        info.cityNames.put("5", "東京都")
        info.cityNames.put("6", "プラハ")
        info.cityNames.put("9", "東京都")
        info.codes["9"] = "614"
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "en_australia"
        info.language = "en"
        info.cityNames.put("1", "Sydney")
        info.cityNames.put("4", "Perth")
        info.cityNames.put("9", "Melbourne")
        info.codes["9"] = "1879"
        // The only entry in the table marked highlighted.
        info.setHighlighted(true)
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "en_canada"
        info.language = "en"
        info.cityNames.put("1", "Osoyoos")
        info.cityNames.put("9", "Toronto")
        info.codes["9"] = "1930"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "fr_canada"
        info.language = "fr"
        info.cityNames.put("1", "Quebec")
        info.cityNames.put("9", "Montreal")
        info.codes["9"] = "1867"
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "de"
        info.cityNames.put("1", "München")
        info.cityNames.put("4", "Palma de Mallorca")
        info.cityNames.put("6", "Prag")
        info.cityNames.put("9", "München")
        info.codes["9"] = "266"
        info.cityNames.put("8", "Hamburg")
        info.cityNames.put("10", "Köln")
        info.cityNames.put("11", "Köln")
        info.cityNames.put("12", "Köln")
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "fr"
        info.cityNames.put("1", "Bordeaux")
        info.cityNames.put("9", "Paris")
        info.codes["9"] = "1061"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "it"
        info.cityNames.put("1", "Bolzano")
        info.cityNames.put("6", "Praga")
        info.cityNames.put("9", "Firenze")
        info.codes["9"] = "445"
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "da"
        info.cityNames.put("1", "København")
        info.cityNames.put("6", "Prag")
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "fi"
        info.cityNames.put("1", "Lappeenranta")
        info.cityNames.put("6", "Praha")
        info.cityNames.put("9", "Helsingfors")
        info.codes["9"] = "1850"
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "no"
        info.cityNames.put("1", "Tromsø")
        info.cityNames.put("6", "Praha")
        info.cityNames.put("9", "Bergen")
        info.codes["9"] = "1966"
        list.add(info)

        info = LocaleInfo()
        info.localeCode = "sv"
        info.cityNames.put("1", "Vettershaga")
        info.cityNames.put("6", "Prag")
        info.cityNames.put("9", "Stockholm")
        info.codes["9"] = "1985"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "pt"
        info.cityNames.put("1", "Tóquio")
        info.cityNames.put("6", "Praga")
        info.cityNames.put("9", "Porto")
        info.codes["9"] = "1919"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "pt_br"
        info.language = "pt"
        info.cityNames.put("1", "Gramado")
        info.cityNames.put("4", "Bonito")
        info.cityNames.put("6", "Praga")
        info.cityNames.put("9", "Rio")
        info.codes["9"] = "1938"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "nl"
        info.cityNames.put("1", "De Bilt")
        info.cityNames.put("5", "Tokio")
        info.cityNames.put("6", "Praag")
        info.cityNames.put("9", "Amsterdam")
        info.codes["9"] = "1824"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "es"
        info.cityNames.put("1", "Huesca. Pirineo Aragonés")
        info.cityNames.put("6", "Praag")
        info.cityNames.put("9", "Barcelona")
        info.codes["9"] = "519"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "tr"
        info.cityNames.put("1", "İstanbul")
        info.cityNames.put("4", "Antalya")
        info.cityNames.put("6", "Prag")
        info.cityNames.put("9", "İstanbul")
        info.codes["9"] = "955"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "chs"
        info.cityNames.put("1", "北京")
        info.cityNames.put("4", "上海")
        info.cityNames.put("6", "布拉格")
        info.cityNames.put("9", "北京")
        info.codes["9"] = "1825"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "ko"
        info.cityNames.put("1", "서울")
        info.cityNames.put("6", "프라하")
        info.cityNames.put("9", "서울")
        info.codes["9"] = "925"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "el"
        info.cityNames.put("1", "Αθήνα")
        info.cityNames.put("4", "Κρήτης")
        info.cityNames.put("6", "Πράγα")
        info.cityNames.put("9", "Αθήνα")
        info.codes["9"] = "1793"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "cs"
        info.cityNames.put("1", "Karlovy Vary")
        info.cityNames.put("6", "Praha")
        info.cityNames.put("9", "Praha")
        info.codes["9"] = "495"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "sk"
        info.cityNames.put("1", "Bratislava")
        info.cityNames.put("4", "Bali")
        info.cityNames.put("6", "Praha")
        info.cityNames.put("9", "Bratislava")
        info.codes["9"] = "1773"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "pl"
        info.cityNames.put("1", "Warszawa")
        info.cityNames.put("4", "Bali")
        info.cityNames.put("6", "Kraków")
        info.cityNames.put("9", "Warszawa")
        info.codes["9"] = "914"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "bg"
        info.cityNames.put("1", "София")
        info.cityNames.put("4", "Варна")
        info.cityNames.put("6", "Прага")
        info.cityNames.put("9", "София")
        info.codes["9"] = "1855"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "hu"
        info.cityNames.put("1", "Budapest")
        info.cityNames.put("4", "Bali")
        info.cityNames.put("6", "Prága")
        info.cityNames.put("9", "Budapest")
        info.codes["9"] = "989"
        list.add(info)
        
        info = LocaleInfo()
        info.localeCode = "uk"
        info.cityNames.put("1", "Николаев")
        info.cityNames.put("4", "Одеса")
        info.cityNames.put("5", "Токіо")
        info.cityNames.put("6", "Прага")
        info.cityNames.put("7", "Иннсбрук")
        info.cityNames.put("9", "Київ")
        info.codes["9"] = "580"
        list.add(info)
        
        // Checked only once, when the lazy list is first built. A later change to
        // Strings.arabicEnabled does not add or remove this entry from the cached list.
        if (Strings.arabicEnabled) {
            info = LocaleInfo()
            info.localeCode = "ar"
            info.cityNames.put("1", "أكسفورد") //Oxford
            info.cityNames.put("4", "شرم الشيخ") //Sharm El Sheik
            info.cityNames.put("5", "طوكيو") //Tokyo
            info.cityNames.put("6", "براغ") //Prague
            info.cityNames.put("7", "انسبروك") //Innsbruck
            info.cityNames.put("9", "Dubai")
            info.codes["9"] = "1910"
            list.add(info)
            }
        return list
    }

    @JvmStatic
    fun applyLocale(localeInfo: LocaleInfo) {
        // Language wins over localeCode, so "pt_br" loads the "pt" resource. checkNotNull throws
        // only if both are null.
        val localeName = checkNotNull(localeInfo.language ?: localeInfo.localeCode)
        val context = AppHolder.instance.androidContext
        val resources = context.resources
        val resourceIds = LocaleResources.resourceIds
        var resourceId = R.raw.locale
        val id = resourceIds[localeName]
        // With no resource for this name, the method returns before touching the config, Strings,
        // startup or units, so the previous locale stays fully in effect.
        if (id == null) {
            logInfo("locale not found, $localeName")
            return
        }

        resourceId = id
        val inputStream = resources.openRawResource(resourceId)
        // The resource is loaded into the config handler and Strings is switched, both before
        // AppStartup.restart is called.
        AppHost.getInstance().configHandler.loadLocale(inputStream, localeName)
        Strings.setLocale(localeName)
        AppStartup.restart()
        // Entries without a country, such as "de" or "ja", get the metric system.
        val country = localeInfo.country ?: "metric"
        // This runs after applyLocale has returned, so code reading units or the time format right
        // after the call may still see the old values.
        getWorkerThread().post {
            UnitSystems.setSystem(country)
            var timeFormat = TimeFormat.create("H:mm:ss")
            // An exact localeCode compare, so other English entries such as "en_canada" keep the
            // 24-hour "H:mm:ss".
            if (localeInfo.localeCode == "en_us") {
                timeFormat = TimeFormat.create("h:mm:ss")
            }
            // If TimeFormat.create returned null, this throws on the worker thread, not in the
            // caller of applyLocale.
            checkNotNull(timeFormat)
            ViewItem.setTimeFormat(timeFormat)
        }
        return
    }
    /**
     * Built on the first call to getCityList by CityListProvider. Every later call gets the same
     * ArrayList instance.
     */
    private val loadedCityList: ArrayList<LocaleInfo> by lazy(CityListProvider)

    /**
     * Returns the shared list itself, so any change a caller makes to it is seen by findLocale and
     * every other caller.
     */
    fun getCityList(): ArrayList<LocaleInfo> {
        return loadedCityList
    }

    // An exact locale match wins; otherwise the last entry of the same language, else the first entry
    fun findLocale(locale: String): LocaleInfo {
        // Normalizes tags to the table's style. For example, "pt-BR" becomes "pt_br" and matches
        // that entry exactly.
        val localeCode = locale.replace("-", "_").lowercase(Locale.getDefault())
        // Compared against each entry's language, or its localeCode when no language is set, to
        // find an entry of the same language.
        val localeOverride = Strings.getLanguage(locale)
        val cities = getCityList()
        var defaultLocale: LocaleInfo? = null
        val n = cities.size
        // An exact match returns at once. For example, if "en-GB" has no exact entry and
        // Strings.getLanguage gives "en", then "en", "en_us", "en_australia" and "en_canada" match
        // in turn, and "en_canada" is returned.
        for (i in 0 until n) {
            val city: LocaleInfo = cities[i]
            if (Utils.equalsNullSafe(city.localeCode, localeCode)) {
                return city
            }
            if (Utils.equalsNullSafe(city.language ?: city.localeCode, localeOverride)) {
                defaultLocale = city
            }
        }

        // createCities always adds entries, so index 0, the "en" entry, always exists here.
        if (defaultLocale == null) {
            defaultLocale = cities[0]
        }
        return defaultLocale
    }


    /**
     * The initializer handed to lazy. Each invoke builds a fresh list, but lazy calls it only
     * once.
     */
    private object CityListProvider : Function0<ArrayList<LocaleInfo>> {
        override fun invoke(): ArrayList<LocaleInfo> {
            return createCities()
        }
    }
}
