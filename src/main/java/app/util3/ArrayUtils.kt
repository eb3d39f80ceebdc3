package app.util3

object ArrayUtils {
    /**
     * "[a, b, c]"; null gives "null".
     */
    @JvmStatic
    fun format(array: Array<*>?): String = array?.contentToString() ?: "null"
}
