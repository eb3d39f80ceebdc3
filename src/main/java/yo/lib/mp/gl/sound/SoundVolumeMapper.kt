package yo.lib.mp.gl.sound

/** Volume (0..50) of the night sounds for the sun elevation in degrees: silent by day, full at night. */
object SoundVolumeMapper {
    @JvmStatic
    fun toVolume(sunElevation: Double): Float {
        if (sunElevation >= 0) return 0f
        if (sunElevation <= -12) return 50f
        return (-sunElevation / 12.0 * 50).toFloat()
    }
}
