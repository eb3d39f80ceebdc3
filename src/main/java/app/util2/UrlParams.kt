/*
 * Reads a query parameter's value from "&name=" or, failing that, "?name=", up to the next "&" or
 * the end. For example, "p?id=7&k=1" with id gives "7", and an absent name gives null.
 */
package app.util2

object UrlParams {
    @JvmStatic
    fun getUrlParam(url: String, name: String): String? {
        var i = url.indexOf("&" + name + "=")
        if (i == -1) {
            // Allow "?id=xyz" at start of query.
            i = url.indexOf("?" + name + "=")
        }
        if (i != -1) {
            val rest = url.substring(i + "&".length + name.length + 1)
            val i2 = rest.indexOf("&")
            if (i2 != -1) {
                return url.substring(i + "&".length + name.length + 1, i + ("&".length + name.length + 1) + i2)
            }
            return url.substring(i + "&".length + name.length + 1)
        }
        return null
    }
}
