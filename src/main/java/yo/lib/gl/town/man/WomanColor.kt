package yo.lib.gl.town.man

/**
 * Colours of women's things.
 */
object WomanColor {
    @JvmField
    val UMBRELLA = intArrayOf(0xD03040, 0xE070A0, 0x4070C0, 0xF0C030, 0x60A060)
}
