package locationview

/**
 * A request from the location search screen to its activity, told by its code (13: speech input).
 */
class LocationViewEvent(val code: Int)
