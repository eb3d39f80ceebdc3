/*
 * Colour palettes, as RGB ints, for grown-ups' clothes, hair, hats and accessories, plus a default
 * skin colour. WomanBody draws its hair from HAIR, skirts from PANTS, and both shoes and bags from
 * BUSINESS_SHOES, each through ColorUtil.pickRandom.
 */
package yo.lib.gl.town.man

/**
 * Clothing, hair and skin colours of the grown-up town people.
 */
object ManColor {
    const val DEFAULT_SKIN_COLOR = 0xF0C8A8
    @JvmField
    val COAT = intArrayOf(0x404850, 0x6A5040, 0x2E3A4E, 0x7A7060, 0x503030, 0x3C5A48)
    @JvmField
    val PANTS = intArrayOf(0x303438, 0x4A4038, 0x283040, 0x5A5A50)
    @JvmField
    val HAIR = intArrayOf(0x201810, 0x4A3020, 0x8A6030, 0xC8A060, 0x909090)
    @JvmField
    val SNEAKERS = intArrayOf(0xF0F0F0, 0xC03030, 0x3050A0, 0x40A060, 0xF0C030)
    /**
     * WomanBody picks a woman's shoes and her bag from this palette separately, so the two may
     * differ.
     */
    @JvmField
    val BUSINESS_SHOES = intArrayOf(0x181818, 0x3A2418, 0x5A3A20)
    @JvmField
    val BUSINESS_HAT = intArrayOf(0x202020, 0x3A3028, 0x505458)
    @JvmField
    val BASEBALL_CAP = intArrayOf(0xC03030, 0x2040A0, 0x309050, 0xF0F0F0, 0x202020)
    @JvmField
    val USHANKA = intArrayOf(0x5A4030, 0x303030, 0x807060)
    @JvmField
    val MILITARY = intArrayOf(0x4A5A30, 0x5A6040, 0x3A4428)
    @JvmField
    val BOW_TIE = intArrayOf(0xB02020, 0x202060, 0x101010)
    @JvmField
    val SCARF = intArrayOf(0xC03030, 0xE0C040, 0x3060A0, 0xE0E0E0, 0x40804A)
    @JvmField
    val SOCKS = intArrayOf(0x202020, 0xE0E0E0, 0x8A2020, 0x304880)
    @JvmField
    val BUBBA_TSHIRT = intArrayOf(0xF0F0F0, 0xE0E0D0)
    @JvmField
    val BUBBA_STRIPES = intArrayOf(0x203A80, 0xB02020)
    @JvmField
    val SUMMER_COSTUME = intArrayOf(0xE8E0C8, 0xD8D0B0, 0xB8C8D8)
    @JvmField
    val UMBRELLA = intArrayOf(0x202020, 0x303848, 0x5A2020)
}
