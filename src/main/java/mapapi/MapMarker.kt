package mapapi

/**
 * A marker put on a map.
 */
interface MapMarker {
    val id: String
    var isVisible: Boolean

    fun showBubble()
}
