package app.organizer

/**
 * The organizer's location filter as shown: whether it is on and the label of the chosen option.
 */
class LocationFilterState {
    var enabled = false
    var label: String? = null
}
