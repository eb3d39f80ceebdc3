/*
 * Holds the ids of the landscapes bundled with the app and helpers that recognise them and strip
 * their common prefix. IDS takes its order from ids, and when Config.logEnabled is set, VILLAGE2
 * is inserted at index 1, right after VILLAGE, giving 11 entries instead of 10.
 */
package yo.lib.mp.model.landscape

import app.core2.Config

object NativeLandscapeIds {
    const val NATIVE_ID_PREFIX: kotlin.String = "com.yowindow."
    const val ID_LANDSCAPE_AIRPORT = "com.yowindow.airport"
    const val ID_LANDSCAPE_AMERICANA = "com.yowindow.americana"
    const val ID_LANDSCAPE_OCEAN = "com.yowindow.ocean"
    const val ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental"
    const val ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside"
    const val ID_LANDSCAPE_SKY = "com.yowindow.sky"
    const val ID_LANDSCAPE_STATION = "com.yowindow.station"
    const val ID_LANDSCAPE_TOWN = "com.yowindow.town"
    const val ID_LANDSCAPE_VALLEY = "com.yowindow.valley"
    const val ID_LANDSCAPE_VILLAGE = "com.yowindow.village"
    const val ID_LANDSCAPE_VILLAGE2 = "com.yowindow.village2"
    private val ids = arrayOf<kotlin.String>(
        ID_LANDSCAPE_VILLAGE,
        ID_LANDSCAPE_OCEAN,
        ID_LANDSCAPE_TOWN,
        ID_LANDSCAPE_VALLEY,
        ID_LANDSCAPE_AIRPORT,
        ID_LANDSCAPE_STATION,
        ID_LANDSCAPE_SKY,
        ID_LANDSCAPE_SEASIDE,
        ID_LANDSCAPE_AMERICANA,
        ID_LANDSCAPE_ORIENTAL
    )
    @JvmField
    public val IDS = (if (Config.logEnabled) ArrayList<String>().apply {
        addAll(ids)
        add(1, ID_LANDSCAPE_VILLAGE2)
    }.toTypedArray() else ids.copyOf())

    @JvmStatic
    fun findShortId(fullId: String): String {
        // For example, the airport id gives airport; an id without the prefix throws
        // RuntimeException.
        if (fullId.indexOf(NATIVE_ID_PREFIX) == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        return fullId.substring(NATIVE_ID_PREFIX.length)
    }

    @JvmStatic
    fun isNative(id: kotlin.String?): kotlin.Boolean {
        // Unlike findShortId, the prefix must sit at index 0, and a null id is simply not native.
        return if (id != null) id.indexOf(NATIVE_ID_PREFIX) == 0 else false
    }
}
