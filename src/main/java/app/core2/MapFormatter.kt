/*
 * Renders a map as one "key: value" line per entry, in the map's iteration order; null values
 * print as "null".
 */
package app.core2

fun formatMap(ob: Map<String, String?>): String {
    var text = ""
    for (entry in ob) {
        text += "${entry.key}: ${entry.value}\n"
    }
    return text
}
