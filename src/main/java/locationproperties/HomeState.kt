package locationproperties

/**
 * State of the "make home" switch on the location properties screen.
 */
class HomeState {
    var title: String? = null
    var enabled = false
    var visible = true
    var checked = false
    var home = false
    var selected = false
}
