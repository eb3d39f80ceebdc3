/*
 * Reads a whole input stream into a string in chunks, using the platform default charset, then
 * parses it as JSON; an empty stream returns null instead of failing to parse.
 */
package rs.lib.mp.json

import java.io.InputStream
import java.io.InputStreamReader

import kotlinx.serialization.json.JsonElement

object JsonStreamReader {

    fun readJson(stream: InputStream): JsonElement? {
        val reader = InputStreamReader(stream)
        val string = StringBuilder()
        val buffer = CharArray(8096)
        while (true) {
            val d = reader.read(buffer)
            if (d == -1) break
            string.append(buffer, 0, d)
        }
        val text = string.toString()
        if ("" == text) return null
        return JsonHelper.parseElement(text)
    }
}
