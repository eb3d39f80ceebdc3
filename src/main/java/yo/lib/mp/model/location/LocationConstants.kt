/*
 * Answers country-level questions about locations identified by bare geoname id strings. A set of
 * European ids is built on first use, and Japan and Australia are checked separately; together
 * they decide whether a location counts as a Foreca radar country. A map filled once in the
 * initializer turns geoname ids into short two-letter country codes. Both work on ids without the
 * "gn:" prefix, so prefixed ids from LocationId must be stripped first. The id constants come from
 * the top-level declarations in the same package.
 */
package yo.lib.mp.model.location

object LocationConstants {
    /**
     * Built on first access and then reused, and Kotlin's default lazy mode synchronizes that
     * first build. The UK appears together with England, Scotland, Wales and Northern Ireland, so
     * a location resolved to any of those ids matches.
     */
    private val ourEuropeanForecaRadarCountries: HashSet<String> by lazy {
        HashSet(listOf(
                ID_UK,
                ID_WALES,
                ID_SCOTLAND,
                ID_NORTHERN_IRELAND,
                ID_ENGLAND,
                ID_IRELAND,
                ID_GERMANY,
                ID_FRANCE,
                ID_NETHERLANDS,
                ID_BELGIUM,
                ID_LUXEMBOURG,
                ID_SPAIN,
                ID_SWITZERLAND,
                ID_SLOVENIA,
                ID_FINLAND,
                ID_SWEDEN,
                ID_NORWAY,
                ID_DENMARK,
                ID_ESTONIA
        ))
    }

    /**
     * Keys are bare geoname ids and values are lowercase two-letter codes, and a lookup of an id
     * that is not listed gives null. The map is public and mutable, so entries added at runtime
     * are seen by every caller of this singleton.
     */
    val geonameIdToCountryCode = HashMap<String, String>()

    init {

        // Keys are literal strings with the same values as the matching ID_ constants (for example
        // "1149361" equals ID_AFGHANISTAN), so editing a constant does not update this table.
        geonameIdToCountryCode["1149361"]= "af" // Afghanistan
        geonameIdToCountryCode["2077456"]= "au" // Australia
        geonameIdToCountryCode["290557"]= "ae" // U.A.E.
        geonameIdToCountryCode["3865483"]= "ar" // Argentina
        geonameIdToCountryCode["2782113"]= "at" // Austria
        geonameIdToCountryCode["587116"]= "az" // Azerbaidjan
        geonameIdToCountryCode["630336"]= "be" // Belarus
        geonameIdToCountryCode["732800"]= "bg" // Bulgaria
        geonameIdToCountryCode["3469034"]= "br" // Brazil
        geonameIdToCountryCode["6251999"]= "ca" // Canada
        geonameIdToCountryCode["2658434"]= "ch" // Switzerland
        geonameIdToCountryCode["3895114"]= "cl" // Chile
        geonameIdToCountryCode["1814991"]= "cn" // China
        geonameIdToCountryCode["3077311"]= "cs" // Czechia
        geonameIdToCountryCode["3562981"]= "cu" // Cuba
        geonameIdToCountryCode["2921044"]= "de" // Germany
        geonameIdToCountryCode["2623032"]= "dk" // Denmark
        geonameIdToCountryCode["357994"]= "eg" // Egypt
        geonameIdToCountryCode["390903"]= "el" // Greece
        geonameIdToCountryCode["2510769"]= "es" // Spain
        geonameIdToCountryCode["453733"]= "et" // Estonia
        geonameIdToCountryCode["660013"]= "fi" // Finland
        geonameIdToCountryCode["3017382"]= "fr" // France
        // Five ids, the UK and its four parts, all map to "gb", so the map cannot be inverted back
        // to a single id: looking up "6269131" (England) or "2635167" (UK) both give "gb".
        geonameIdToCountryCode["2635167"]= "gb" // UK
        geonameIdToCountryCode["6269131"]= "gb" // England
        geonameIdToCountryCode["2638360"]= "gb" // Scotland
        geonameIdToCountryCode["2634895"]= "gb" // Wales
        geonameIdToCountryCode["2641364"]= "gb" // Ulster (N.Ireland)
        geonameIdToCountryCode["3202326"]= "hr" // Croatia
        geonameIdToCountryCode["719819"]= "hu" // Hungary
        geonameIdToCountryCode["2963597"]= "ie" // Ireland
        geonameIdToCountryCode["294640"]= "il" // Israel
        geonameIdToCountryCode["1269750"]= "in" // India
        geonameIdToCountryCode["99237"]= "iq" // Iraq
        geonameIdToCountryCode["130758"]= "ir" // Iran
        geonameIdToCountryCode["2629691"]= "is" // Iceland
        geonameIdToCountryCode["3175395"]= "it" // Italy
        geonameIdToCountryCode["1861060"]= "ja" // Japan
        geonameIdToCountryCode["614540"]= "ka" // Georgia
        geonameIdToCountryCode["1527747"]= "kg" // Kyrgyzstan
        geonameIdToCountryCode["1522867"]= "kk" // Kazahstan
        geonameIdToCountryCode["1835841"]= "ko" // Korea
        geonameIdToCountryCode["272103"]= "lb" // Lebanon
        geonameIdToCountryCode["3042058"]= "li" // Liechtenstein
        geonameIdToCountryCode["1227603"]= "lk" // Sri Lanka
        geonameIdToCountryCode["597427"]= "lt" // Lithuania
        geonameIdToCountryCode["2960313"]= "lu" // Luxemburg
        geonameIdToCountryCode["458258"]= "lv" // Latvia
        geonameIdToCountryCode["2542007"]= "ma" // Morocco
        geonameIdToCountryCode["2993457"]= "mc" // Monaco
        geonameIdToCountryCode["3194884"]= "me" // Montenegro
        geonameIdToCountryCode["718075"]= "mk" // Macedonia
        geonameIdToCountryCode["2029969"]= "mn" // Mongolia
        geonameIdToCountryCode["617790"]= "mo" // Moldova
        geonameIdToCountryCode["3996063"]= "mx" // Mexico
        geonameIdToCountryCode["1733045"]= "my" // Malaysia
        geonameIdToCountryCode["2750405"]= "nl" // Netherlands
        geonameIdToCountryCode["3144096"]= "no" // Norway
        geonameIdToCountryCode["2186224"]= "nz" // New Zealand
        geonameIdToCountryCode["3932488"]= "pe" // Peru
        geonameIdToCountryCode["1694008"]= "ph" // Philippines
        geonameIdToCountryCode["798544"]= "pl" // Poland
        geonameIdToCountryCode["2264397"]= "pt" // Portugal
        geonameIdToCountryCode["289688"]= "qa" // Qatar
        geonameIdToCountryCode["798549"]= "ro" // Romania
        geonameIdToCountryCode["2017370"]= "ru" // Russia
        geonameIdToCountryCode["3057568"]= "sk" // Slovak
        geonameIdToCountryCode["3190538"]= "sl" // Slovenia
        geonameIdToCountryCode["6290252"]= "sp" // Serbia
        geonameIdToCountryCode["2661886"]= "sv" // Sweden
        geonameIdToCountryCode["1220409"]= "tg" // Tajikkstan
        geonameIdToCountryCode["1605651"]= "th" // Thailand
        geonameIdToCountryCode["1218197"]= "tk" // Turkmenistan
        geonameIdToCountryCode["2464470"]= "tn" // Tunisia
        geonameIdToCountryCode["298795"]= "tr" // Turkey
        geonameIdToCountryCode["1512440"]= "uz" // Uzbekistan
        geonameIdToCountryCode["690791"]= "uk" // Ukrainia
        geonameIdToCountryCode["3573591"]= "tt" // Trinidad and Tobago
    }

    // European countries plus Japan and Australia
    @JvmStatic
    fun isForecaRadarCountry(countryId: String): Boolean {
        // Checks the European set first and stops there on a match. For ID_JAPAN, "1861060" is not
        // in the set, so the call falls through to the equality checks and returns true.
        return isForecaEuropeanRadarCountry(countryId)
                || ID_JAPAN == countryId
                || ID_AUSTRALIA == countryId
    }

    @JvmStatic
    fun isForecaEuropeanRadarCountry(countryId: String?): Boolean = ourEuropeanForecaRadarCountries.contains(countryId)
}
