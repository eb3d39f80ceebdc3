/*
 * Builds the GET URL for the location autocomplete service: the query is URL-encoded and followed
 * by the result limit, then min_term_length, lang, build, citem and cid are added only when they
 * have a value, plus fixed JSON output flags.
 */
package yo.lib.mp.model.server

import app.download.UrlUtils
import app.util2.TextUtils2
import platform.Platform
import yo.lib.mp.model.options.GeneralSettings

object LocationServer {
    /**
     * Build number.
     */
    private val build = Platform.getBuild().toString()

    @JvmStatic
    fun composeLocationSearchUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        val encodedText = UrlUtils.encodeUrlComponent(query)
        val isCjk = TextUtils2.containsCjk(query)
        // Queries with CJK text send min_term_length=1; for other text, -1 means the parameter is
        // left out.
        val minTermLength = if (isCjk) 1 else -1
        val u = StringBuilder()
        u.append(serverUrl)
        u.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
        u.append(encodedText)
        u.append("&max_response_count=")
        u.append(maxResponseCount)
        if (minTermLength != -1) {
            u.append("&min_term_length=")
            u.append(minTermLength)
        }
        if (lang != null) {
            u.append("&lang=")
            u.append(lang)
        }
        if (build != "") {
            u.append("&build=")
            u.append(build)
        }
        if (citem != "") {
            u.append("&citem=")
            u.append(citem)
        }
        u.append("&output=json&format=2")
        val clientId = GeneralSettings.clientId
        if (clientId != "") {
            u.append("&cid=")
            u.append(clientId)
        }

        return u.toString()

    }
}
