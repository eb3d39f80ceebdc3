package yo.lib.gl.town.car

/**
 * Body colour palettes of the town cars, one picked at random per car.
 */
object CarColor {
    @JvmField
    val CUTE = intArrayOf(0xE8D8A0, 0x9CC8D8, 0xE0A0A0, 0xA8D0A0, 0xF0F0E8)
    @JvmField
    val BUG = intArrayOf(0xD8C890, 0x7FA8C8, 0xC85050, 0x88B080, 0xE8E8E0, 0xF0C040)
    @JvmField
    val POBEDA = intArrayOf(0x404848, 0x5C6E5A, 0x7A6A58, 0x304060, 0xC8C0A8)
    @JvmField
    val MUSTANG = intArrayOf(0xC02020, 0x202020, 0xF0F0F0, 0x2050A0, 0xE8C020)
    @JvmField
    val TAXI = intArrayOf(0xF0C020, 0xE8B818)
}
