package yo.lib.gl.town.car

/**
 * Horn sounds of the small town cars.
 */
object CarSound {
    @JvmField
    val CUTE = arrayOf("honk-cute-01", "honk-cute-02")
}
