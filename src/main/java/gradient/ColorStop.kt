package gradient

/** A colour (RGB) of a vertical gradient at a position 0..255, with its alpha. */
class ColorStop @JvmOverloads constructor(@JvmField var color: Int, @JvmField var position: Float, @JvmField var alpha: Float = 1f) {
    fun copy(): ColorStop = ColorStop(color, position, alpha)

    override fun toString(): String = "position=$position, color=${Integer.toHexString(color)}, alpha=$alpha"
}
