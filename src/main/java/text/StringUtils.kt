package text

/** String helpers for callers that take them as functions. */
object StringUtils {
    /** The text without its styling spans. */
    @JvmStatic
    fun toPlainString(text: CharSequence): String = text.toString()

    @JvmStatic
    fun indexOf(text: String, part: String): Int = text.indexOf(part)

    @JvmStatic
    fun lastIndexOf(text: String, part: String): Int = text.lastIndexOf(part)

    @JvmStatic
    fun contains(text: String, part: String): Boolean = text.contains(part)
}
