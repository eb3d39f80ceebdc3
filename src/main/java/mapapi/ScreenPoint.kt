package mapapi

/**
 * A point on the screen, in pixels.
 */
data class ScreenPoint(val x: Int, val y: Int)
