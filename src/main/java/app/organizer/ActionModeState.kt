/*
 * Tracks whether an action mode is started and which menu actions it offers, and maps action codes
 * to localized labels. The known codes are powers of two, from 1 up to 268435456; any other code
 * gets the fixed text "Unknown".
 */
package app.organizer

import i18n.Strings

class ActionModeState (var started: Boolean = true) {
    var actions = ActionList()

    /**
     * The updateLabel argument becomes the new action's checked flag; the label is always taken
     * from labelFor.
     */
    fun addAction(flag: Int, updateLabel: Boolean = false): MenuAction {
        val action = MenuAction(flag, labelFor(flag), updateLabel)
        this.actions.add(action)
        return action
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ActionModeState) return false
        // hashCode covers only the actions, so the started flag must be compared separately on the
        // next lines.
        if (hashCode() != other.hashCode()) return false

        if (this.started != other.started) return false
        if (this.actions != other.actions) return false

        return true
    }

    override fun hashCode(): Int {
        return this.actions.hashCode()
    }

    override fun toString(): String {
        return "ActionModeState: started=${this.started}, ${this.actions}"
    }

    companion object {
        /**
         * Returns the companion itself, so labels.labelFor(id) and labelFor(id) are the same call.
         */
        val labels: Companion
            get() = this

        fun labelFor(id: Int): String {
            // A combined code is not split into bits, so 17 (1 plus 16) falls through to
            // "Unknown".
            return when (id) {
                1 -> Strings.get("Properties")
                2 -> Strings.get("Surprises")
                16 -> Strings.get("Share")
                256 -> Strings.get("Comments")
                4096 -> Strings.get("Delete")
                65536 -> Strings.get("Pan and Crop")
                1048576 -> Strings.get("Horizon Level")
                16777216 -> Strings.get("Sky edge")
                268435456 -> Strings.get("Erase the sky")
                else -> "Unknown"
            }
        }
    }

}
