package state

/**
 * The organizer's progress view as its view model asks for it: shown or not, the text (the default
 * "Please wait..." when empty) and whether the user may cancel.
 */
class ProgressInfo(@JvmField var visible: Boolean) {
    @JvmField
    var message: CharSequence? = null

    @JvmField
    var cancelable = false

    companion object {
        fun fromVisibility(visible: Boolean): ProgressInfo = ProgressInfo(visible)
    }
}
