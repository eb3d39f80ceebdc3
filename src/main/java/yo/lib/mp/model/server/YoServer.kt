/*
 * Holds the process-wide server settings and builds request URLs from them. instantiate must run
 * before serverName, serverScriptUrl, formatBaseUrlForWorldRequest or formatClientIdPostfix are
 * used, because serverUrl and clientId are lateinit and reading them earlier throws. A
 * world-request URL joins the script path, an optional version, every entry of the shared params
 * map in insertion order, and a language when version is at least 2.
 */
package yo.lib.mp.model.server

import app.cache.InsertionOrderedMap
import i18n.Strings

object YoServer {
    /**
     * Appended to world requests in insertion order; a null value adds the bare key with no '='.
     */
    @JvmField
    val params = InsertionOrderedMap<String, String?>()

    lateinit var serverUrl: String

    lateinit var clientId: String

    lateinit var locationServerUrl: String

    /**
     * 0 means no version parameter is sent; 2 or higher also adds the lang parameter.
     */
    @JvmField
    var version: Int = 0

    const val CITEM_RAIN_NOTIFICATION = "rainNotification"

    const val CITEM_TEMPERATURE_NOTIFICATION = "temperatureNotification"

    const val CITEM_FAVORITE_LOCATIONS = "favoriteLocations"

    const val CITEM_CURRENT_PROVIDERS = "currentProviders"

    const val CITEM_PROGRESS_WAIT_PAGE = "progressWaitPage"

    const val CITEM_NOTIFICATION = "notification"

    const val CITEM_WALLPAPER = "wallpaper"

    const val CITEM_WIDGET = "widget"

    const val CITEM_APP = "app"

    const val CITEM_TV_APP = "tvApp"

    const val CITEM_GEO_JOB = "geoJob"

    const val CITEM_SKY_ERASER_PREVIEW = "valdeRoPreview"

    const val CITEM_DAYDREAM = "daydream"

    private const val TEST_SERVER_URL = "http://he2.weather.example"

    private const val SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl"

    @JvmStatic
    val serverName: String
        get() {
            // Cuts off everything from the domain suffix onward, then drops the first 7 characters
            // when the http scheme appears, which leaves only the leading host label.
            var result = serverUrl
            val i = result.indexOf(".weather.example")
            if (i != -1) {
                result = result.substring(0, i)
            }
            if (result.indexOf("http://") != -1) {
                result = result.substring(7)
            }
            return result
        }

    @JvmStatic
    fun instantiate(serverUrl: String, clientId: String) {
        this.serverUrl = serverUrl
        this.clientId = clientId
    }

    val serverScriptUrl: String
        get() {
            return serverUrl + SCRIPT_PATH
        }

    fun formatBaseUrlForWorldRequest(): StringBuilder {
        val b = StringBuilder()
        b.append(serverScriptUrl)
        b.append("?")
        b.append("request=world")
        val version = YoServer.version
        if (version != 0) {
            b.append("&version=" + version)
        }
        for (key in params.keys) {
            val value = params[key]
            if (value != null) {
                b.append("&")
                b.append(key)
                b.append("=")
                b.append(value)
            } else {
                b.append("&")
                b.append(key)
            }
        }
        if (version >= 2) {
            // Throws IllegalStateException when no locale is set, but this is only evaluated for
            // version 2 and above.
            val lang = Strings.getLocale() ?: error("Required value was null.")
            b.append("&lang=" + Strings.getLanguage(lang))
        }
        return b
    }


    fun formatClientIdPostfix(): String {
        return "&cid=" + clientId
    }
}
