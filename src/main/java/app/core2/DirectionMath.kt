package app.core2

/**
 * Actor directions: 1 is left, 2 is right (Actor2d.direction). The sign is 1 for 2 and 3 and -1
 * for the others, as Actor2d.directionSign gives it.
 */
object DirectionMath {
    const val LEFT = 1
    const val RIGHT = 2

    @JvmStatic
    fun directionSign(direction: Int): Int = if (direction == 2 || direction == 3) 1 else -1

    @JvmStatic
    fun reverse(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT

    @JvmStatic fun getDirectionSign(direction: Int): Int = directionSign(direction)
    @JvmStatic fun directionToSign(direction: Int): Int = directionSign(direction)
    @JvmStatic fun getSign(direction: Int): Int = directionSign(direction)
    @JvmStatic fun opposite(direction: Int): Int = reverse(direction)
}
