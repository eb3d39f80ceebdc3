/*
 * Formats with Locale.US, so output ignores the device locale.
 */
package app.util2

import java.util.Locale

object StringFormatter {
@JvmStatic
fun format3(string: String, vararg args: Any?): String {
    return String.format(Locale.US, string, *args)
}
}
