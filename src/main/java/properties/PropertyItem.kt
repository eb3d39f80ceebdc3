package properties

/**
 * One row of a property list: its id, the value shown under it and its label.
 */
class PropertyItem(val id: String, val value: String) {
    var label: CharSequence? = null
}
