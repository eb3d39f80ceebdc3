/*
 * Translates comma-separated English sky condition text into the current locale and caches each
 * result under its raw input until Strings.localeChanged fires. get registers the cache-clearing
 * listener on its first call, then returns the cached text or builds it through getImpl. getImpl
 * splits the input on commas and passes each piece to getLocalToken. getLocalToken strips at most
 * one intensity prefix, one modifier prefix, a trailing "In Vicinity" and one postfix, maps what
 * remains through phenomMap, and joins the localized parts again. A remainder that phenomMap does
 * not know is kept untranslated.
 */
package yo.lib.mp.model.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import i18n.Strings

object SkyDescriptionLocale {
    /**
     * Keyed by the exact input string; getImpl returns a non-null string for a non-null input, so
     * each distinct input is computed only once per locale.
     */
    private val ourTextToLocalMap = HashMap<String?, String?>()
    /**
     * Also serves as the flag that the localeChanged listener has been added, so it is added only
     * once.
     */
    private var onLocaleChange: EventListener<Event>? = null
    /**
     * Matched only at the very end of a token; the key is what is passed to Strings.localize.
     */
    private var ourLastDescriptor = "In Vicinity"
    private var ourLastDescriptorKey = "In Vicinity"

    /**
     * Keys are English words matched at the start of a token; values are the Strings keys to
     * localize.
     */
    private val prefix0Map: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Light", "Light")
            put("Heavy", "Heavy")
        }
    }

    private val prefixMap: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Shallow", "Shallow")
            put("Partial", "Partial")
            put("Patches", "Patches")
            put("Freezing", "Freezing")
            put("Blowing", "Blowing")
            put("Low Drifting", "Low Drifting")
        }
    }

    /**
     * Values can differ from keys: a trailing "Showers" is localized under the key "Shower".
     */
    private val postfixMap: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Showers", "Shower")
            put("Drizzle", "Drizzle")
        }
    }

    /**
     * Looked up with the whole remainder after prefixes and postfixes are removed; several inputs
     * share one key, e.g. "Overcast" and "Cloudy" both localize "Cloudy".
     */
    private val phenomMap: Map<String, String> by lazy {
        HashMap<String, String>().apply {
            put("Clear", "Clear")
            put("Fair", "Fair")
            put("Cloudy", "Cloudy")
            put("Overcast", "Cloudy")
            put("Rain", "Rain")
            put("Sleet", "Sleet")
            put("Snow", "Snow")
            put("Showers", "Shower")
            put("Hail", "Hail")
            put("Thunderstorm", "Thunderstorm")
            put("Fog", "Fog")
            put("Mist", "Mist")
            put("Smoke", "Smoke")
            put("Sand", "Sand")
            put("Haze", "Haze")
            put("Spray", "Spray")
            put("Drizzle", "Drizzle")
            put("Snow And Thunder", "Snow And Thunder")
            put("Thunderstorm Rain", "Rain And Thunder")
            put("Thunderstorms and Rain", "Rain And Thunder")
            put("Sleet Showers", "Sleet Showers")
            put("Snow Showers", "Snow Showers")
            put("Partly Cloudy", "Partly Cloudy")
            put("Mostly Cloudy", "Mostly Cloudy")
            put("Showers With Thunder", "Shower With Thunder")
            put("Rain And Thunder", "Rain And Thunder")
            put("Snow Grains", "Snow Grains")
            put("Ice Crystals", "Ice Crystals")
            put("Ice Pellets", "Ice Pellets")
            put("Small Hail", "Small Hail")
            put("Unknown Precipitation", "Unknown Precipitation")
            put("Volkanic Ash", "Volkanic Ash")
            put("Widespread Dust Haze", "Widespread Dust Haze")
            put("Well Developed Dust / Sand Whirls", "Sand Whirls")
            put("Scattered Clouds", "Scattered Clouds")
        }
    }

    @JvmStatic
    fun get(text: String): String? {
        if (this.onLocaleChange == null) {
            var listener: EventListener<Event> = object : EventListener<Event> {
                override fun onEvent(e: Event) {
                    this@SkyDescriptionLocale.ourTextToLocalMap.clear()
                }
            }
            Strings.localeChanged.add(listener)
            this.onLocaleChange = listener
        }
        var localText = this.ourTextToLocalMap[text]
        if (localText == null) {
            localText = getImpl(text)
            ourTextToLocalMap[text] = localText
        }
        return localText
    }

    private fun getImpl(text: String?): String? {
        if (text == null) return text
        // Pieces keep their surrounding spaces here; getLocalToken trims them. "Light Rain, Mist
        // In Vicinity" gives two pieces, joined back with ", " after localizing.
        val tokens = text.split(",").toTypedArray()
        var local = ""
        for (token in tokens) {
            val localToken = getLocalToken(token)
            if ("" != local) local += ", "
            local += localToken
        }
        return local
    }

    // Localizes one token part by part: intensity prefix, modifier prefix, phenomenon, postfix and trailing descriptor
    private fun getLocalToken(text0: String): String {
        // The predicate trims spaces and all control characters below the space character.
        var text: String = text0.trim { it <= ' ' }
        var prefix0Local: String? = null
        for (prefix0 in this.prefix0Map.keys) {
            // indexOf == 0 means the token starts with the key. Only the first matching key in the
            // map's iteration order is removed.
            val i = text.indexOf(prefix0)
            if (i == 0) {
                prefix0Local = Strings.localize(this.prefix0Map.get(prefix0) as String)
                text = text.substring(prefix0.length)
                text = text.trim { it <= ' ' }
                break
            }
        }
        var prefixLocal: String? = null
        for (prefix in this.prefixMap.keys) {
            val i = text.indexOf(prefix)
            if (i == 0) {
                prefixLocal = Strings.localize(this.prefixMap.get(prefix) as String)
                text = text.substring(prefix.length)
                text = text.trim { it <= ' ' }
                break
            }
        }
        var lastDescriptorLocal: String? = null
        val k = text.lastIndexOf(this.ourLastDescriptor)
        // This checks that the token ends with the descriptor: for "Mist In Vicinity" (16 chars),
        // k = 5 = 16 - 11. The k != -1 test stops a 10-character token from matching, since 10 -
        // 11 = -1 would equal a failed search.
        if (k == text.length - this.ourLastDescriptor.length && k != -1) {
            lastDescriptorLocal = Strings.localize(this.ourLastDescriptorKey)
            text = text.substring(0, k)
            text = text.trim { it <= ' ' }
        }
        var postfixLocal: String? = null
        // "Snow Showers" and "Sleet Showers" are phenomena of their own; without this guard the
        // "Showers" postfix would be split off, e.g. "Snow" plus a separate "Shower".
        if ("Snow Showers" != text && "Sleet Showers" != text) {
            for (postfix in this.postfixMap.keys) {
                val i = text.lastIndexOf(postfix)
                // i != 0 leaves a bare "Drizzle" or "Showers" whole so phenomMap can translate it.
                // "Rain Showers" splits into phenomenon "Rain" and postfix "Shower".
                if (i == text.length - postfix.length && i != -1 && i != 0) {
                    postfixLocal = Strings.localize(this.postfixMap.get(postfix) as String)
                    text = text.substring(0, i)
                    text = text.trim { it <= ' ' }
                    break
                }
            }
        }
        var phenomLocal: String? = null
        phenomLocal = if (this.phenomMap.get(text) != null) {
            Strings.localize(this.phenomMap.get(text) as String)
        } else {
            null
        }
        if (phenomLocal != null) text = phenomLocal
        // Parts are joined as intensity, modifier, phenomenon, postfix, descriptor, each separated
        // by a single space.
        var result = ""
        if (prefix0Local != null) result += "$prefix0Local "
        if (prefixLocal != null) result += "$prefixLocal "
        result += text
        if (postfixLocal != null) result += " $postfixLocal"
        if (lastDescriptorLocal != null) result += " $lastDescriptorLocal"
        return result
    }
}
