/*
 * Writes text to the app's log, with a warning marker before it.
 */
package app.core2

fun logWarning(text: String) {
    writeLog("YoPrint", " [WARNING] $text")
}
