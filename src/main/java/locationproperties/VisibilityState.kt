/*
 * Values for the geolocation switch row; createDefault yields a hidden, unchecked state for
 * non-home locations.
 */
package locationproperties

class VisibilityState {
    var checked = false
    var title: String? = "?"
    var visible = false

    companion object {
        /**
         * Used whenever the location is not home.
         */
        fun createDefault(): VisibilityState {
            val result = VisibilityState()
            result.visible = false
            return result
        }
    }

    override fun toString() = "visible=" + this.visible + ", checked=" + this.checked
}
