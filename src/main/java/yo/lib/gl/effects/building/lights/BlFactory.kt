/*
 * Picks random window colours for building lights from fixed integer palettes, one palette per
 * kind of room.
 */
package yo.lib.gl.effects.building.lights

import kotlin.math.floor
import rs.lib.mp.color.ColorUtil

object BlFactory {
    private val BUSINESS_ROOM_COLORS = intArrayOf(
        0xEAF4C8,
        0xEEF3F9,
        0xD9D6E7,
        0xEEF1FD,
        0xE6DFEF,
        0xA6F3E8,
        0xEEF1DE,
        0xBBEEE9,
        0xDCEEF1,
        0xEAEEC4,
        0xDDF2E5,
        0xBEF6FF,
        0xACF3F3,
        0xD7F6E9,
        0xCEF1D3,
        0xEBF5EC,
        0xD4F6F5,
        0xEEF6DB,
        0xD4F4F8,
        0xE2F3F4,
        0xEEF5FC,
        0xDDF6FF,
        0xE6F6FF,
        0xC6D5F1,
        0x61C0F0,
        0xCEE5F2,
        0xEBEEF5,
        0xD6F6FB,
        0xCBF6FF,
        0xE8E5FE,
        0xB5EEFC,
        0xCDF6FF
    )

    private val LIVING_ROOM_COLORS = intArrayOf(
        0xF6E0CF,
        0xF3DFBA,
        0xE7E2D9,
        0xF6BB65,
        0xECE4D8,
        0xA1D2D5,
        0xC4C0D0,
        0xF7DEAA,
        0xF2E0D1,
        0xFFCC9E,
        0xF29F89,
        0xEBAF81,
        0xEA9472,
        0xF5D8DD,
        0xD2D1DD,
        0xC5DAD9,
        0xFEE1DC,
        0xF1E9D6,
        0xFFE3CC,
        0xFFD78D,
        0xFFF0AE,
        0xFFDE90,
        0xFFEC7D,
        0xFAD873,
        0xFEF0AD,
        0xFFDC99,
        0xD5EBBC,
        0xD4ECDD,
        0x89C5DD,
        0x95DEDC,
        0xFFCF96,
        0xFFCDA6
    )

    private val DUTY_ROOM_COLORS = intArrayOf(
        0x89C5DD,
        0x000000 /* turned off light */
    )

    @JvmStatic
    fun randomiseBusinessWindowColor(): Int {
        // Math.random is below 1, so floor(rand) stays within 0 to size minus 1, and each entry is
        // equally likely.
        val rand = Math.random() * BUSINESS_ROOM_COLORS.size
        var color = BUSINESS_ROOM_COLORS[floor(rand).toInt()]

        // Brightness is drawn from -0.5 up to, but not including, 0 and then passed to
        // applyBrightness2.
        val brightness = (-0.5f + .5f * Math.random()).toFloat()
        color = ColorUtil.applyBrightness2(color, brightness)

        return color
    }

    @JvmStatic
    fun randomiseDistantWindowColor(): Int {
        // Uses the same uniform pick as business colours, but without any brightness change.
        val rand = Math.random() * LIVING_ROOM_COLORS.size
        return LIVING_ROOM_COLORS[floor(rand).toInt()]
    }

    @JvmStatic
    @JvmOverloads
    fun randomiseLivingWindowColor(color: Int = -1) : Int {
        var color: Int = color
        // -1 means no colour was given; any other value, including 0, is returned unchanged.
        if (color == -1) {
            val rand = Math.random() * LIVING_ROOM_COLORS.size
            color = LIVING_ROOM_COLORS[floor(rand).toInt()]
        }

        return color
    }

    @JvmStatic
    @JvmOverloads
    fun randomiseDutyWindowColor(color: Int = -1): Int {
        // Without a given colour the first duty entry is returned; no random pick happens here.
        return if (color == -1) DUTY_ROOM_COLORS[0] else color
    }
}
