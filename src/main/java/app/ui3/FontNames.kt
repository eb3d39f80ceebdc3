package app.ui3

/** Names of the fonts of the GL user interface. */
object FontNames {
    @JvmStatic
    fun getRegularName(): String = "sans-serif"

    @JvmStatic
    fun getLightName(): String = "sans-serif-light"
}
