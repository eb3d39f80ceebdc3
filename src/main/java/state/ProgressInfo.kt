package state

/**
 * What the organizer's progress view shows: whether it is visible, its message (empty: "Please
 * wait...") and whether the user may cancel.
 */
class ProgressInfo(@JvmField var visible: Boolean) {
    @JvmField
    var message: CharSequence? = null

    @JvmField
    var cancelable = false

    companion object {
        fun fromVisibility(visible: Boolean) = ProgressInfo(visible)
    }
}
