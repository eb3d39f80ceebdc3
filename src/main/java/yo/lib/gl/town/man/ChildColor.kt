/*
 * Colour palettes, as RGB ints, for children's coats, pants, hair and socks. WomanBody also draws
 * women's coats from COAT.
 */
package yo.lib.gl.town.man

/**
 * Clothing and hair colours of the town children.
 */
object ChildColor {
    @JvmField
    val COAT = intArrayOf(0xE04040, 0x4080E0, 0xF0C030, 0x50B060, 0xE070A0, 0x8050C0)
    @JvmField
    val PANTS = intArrayOf(0x304080, 0x404040, 0x6A5040, 0x2A5A3A)
    @JvmField
    val HAIR = intArrayOf(0x302010, 0x6A4020, 0xC09050, 0xE0C080)
    @JvmField
    val SOCKS = intArrayOf(0xF0F0F0, 0xE04040, 0x4080E0, 0xF0C030)
}
