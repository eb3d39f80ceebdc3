/*
 * Exposes the Strings library's localize lookup as a top-level function.
 */
package app.i18n

import i18n.Strings

fun localize(key: String): String = Strings.localize(key)
