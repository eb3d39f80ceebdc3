/*
 * String helpers for hex conversion, byte-size labels, URL parameter removal, CJK and kana
 * detection, boolean parsing and indentation. Hex digits are built one at a time by a private
 * lookup that logs and returns null outside 0 to 15. The character checks match a single character
 * against a character-class pattern.
 */
package app.util2

import app.core2.formatNumber
import app.core2.logError

object TextUtils2 {

    private fun hexDigit(d: Long): String? {
        if (d < 0 || d > 15) {
            logError("getHexChar(), unexpected digit passed in, d=$d")
            return null
        }
        return when {
            d < 10 -> d.toString()
            d == 10L -> "A"
            d == 11L -> "B"
            d == 12L -> "C"
            d == 13L -> "D"
            d == 14L -> "E"
            d == 15L -> "F"
            else -> null
        }
    }

    /**
     * A single-character result gets a leading zero: 7 gives "07", while 12 stays "12".
     */
    @JvmStatic
    fun twoDigits(x: Int): String {
        val s = "" + x
        return if (s.length == 1) "0" + s else "" + x
    }

    /**
     * Example: 1536 bytes is 1.5, shown as 1.50KB. Above the KB range, whole kilobytes are taken
     * before the final floating division.
     */
    fun formatByteSize(byteCount: Long): String {
        return when {
            byteCount < 1024L -> "${byteCount}B"
            byteCount < 1024L * 1024L -> formatNumber(byteCount / 1024.0, "%.2f") + "KB"
            byteCount < 1024L * 1024L * 1024L ->
                formatNumber(byteCount / 1024 / 1024.0, "%.2f") + "MB"
            else -> formatNumber(byteCount / 1024 / 1024 / 1024.0, "%.2f") + "GB"
        }
    }

    fun containsCjk(s: String): Boolean {
        for (c in s.toCharArray()) {
            if (isCjkChar(c)) return true
        }
        return false
    }

    fun arrayContains(array: Array<String>, s: String?): Boolean {
        for (s2 in array) {
            if (s == s2) return true
        }
        return false
    }

    fun isJapaneseChar(c: Char): Boolean {
        return isCjkChar(c) || isKanaChar(c)
    }

    /**
     * Null counts as false; any text other than exact lowercase "true" or "false" throws.
     */
    fun parseBoolean(s: String?): Boolean {
        if (s == null) return false
        return when (s) {
            "true" -> true
            "false" -> false
            else -> throw IllegalArgumentException("Not a boolean")
        }
    }

    /**
     * Four spaces go before the first line and after each newline.
     */
    fun indentText(textIn: String): String {
        return "    " + Regex("\\n")
            .replace(textIn, "\n    ")
    }

    /** Removes the no_cache parameter from the URL. */
    fun removeNoCacheParam(url: String): String {
        return removeUrlParam(url, "no_cache")
    }

    /**
     * Only the first "&name=" is removed, up to the next "&": "a?x=1&no_cache=5&y=2" becomes
     * "a?x=1&y=2". A parameter right after "?" is left in place.
     */
    fun removeUrlParam(inputUrl: String, name: String): String {
        val prefix = "&" + name + "="
        var result = inputUrl
        val i = inputUrl.indexOf(prefix)
        if (i != -1) {
            val rest = inputUrl.substring(i + prefix.length)
            val i2 = rest.indexOf("&")
            if (i2 != -1) {
                result = inputUrl.substring(0, i) + rest.substring(i2)
            } else {
                result = inputUrl.substring(0, i)
            }
        }
        return result
    }

    @JvmStatic
    fun boolToString(b: Boolean): String {
        return if (b) {
            "true"
        } else {
            "false"
        }
    }

    fun toHexNonNull(n: Long, padToLength: Int = 0): String {
        return toHex(n, padToLength) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * -1 and other negative numbers give null, and only the other negatives are logged. Digits are
     * prepended lowest first, then zeros pad to padToLength: 26 gives "1A", or "001A" with
     * padToLength 4.
     */
    fun toHex(nIn: Long, padToLength: Int = 0): String? {
        if (nIn == -1L) {
            return null
        } else if (nIn < 0) {
            logError("hex(), negative number, n=$nIn")
            return null
        }
        var n = nIn
        var result = ""
        while (n != 0L) {
            val d = n % 16
            result = (hexDigit(d) ?: throw IllegalStateException("Required value was null.")) + result
            n /= 16
        }
        if (padToLength == 0 || result.length >= padToLength) {
            return result
        }
        var hex: String = result
        val i = padToLength - result.length.toLong()
        for (i2 in 0 until i) {
            hex = "0$hex"
        }
        return hex
    }

    /**
     * Null stays null; otherwise only the first character is uppercased.
     */
    fun capitalize(s: String?): String? {
        return s?.substring(0, 1)?.uppercase()?.plus(s.substring(1))
    }

    fun randomHexId(): String {
        // Distinct even for two calls in the same millisecond.
        return MiscHelper.randomId()
    }


	private val JAPANESE_PATTERN = Regex(
        "[\\u3040-\\u30ff\\u31f0-\\u31ff\\uff66-\\uff9f]+",
		RegexOption.IGNORE_CASE)

	private val CJK_PATTERN = Regex(
		"[\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff\\u3040-\\u30ff\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff\\uff66-\\uff9f\\u3131-\\uD79D]+",
		RegexOption.IGNORE_CASE)

	/**
	 * The pattern ends in +, but only one character is matched, so that one-character string must
	 * fall in one of the listed ranges.
	 */
	fun isCjkChar(c: Char) = CJK_PATTERN.matches(c.toString())

	fun isKanaChar(c: Char) = JAPANESE_PATTERN.matches(c.toString())
}
