/*
 * Holds the landscape shown in the current section, which may be null, and its action mode, which
 * starts not started. Two states are equal only when both the item and the actions match.
 */
package app.organizer

class CurrentLandscapeSectionState {
    var item: LandscapeViewItem? = null
    var actions: ActionModeState = ActionModeState(false)

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is CurrentLandscapeSectionState) return false
        if (hashCode() != other.hashCode()) return false

        if (this.item != other.item) return false
        if (this.actions != other.actions) return false

        return true
    }

    override fun hashCode(): Int {
        // With no item the hash is the constant 1, so all empty states share a hash and equals
        // goes on to compare their actions.
        return this.item?.hashCode() ?: 1
    }

    override fun toString(): String {
        return "CurrentLandscapeSectionState: item=${this.item}, actions=${this.actions}"
    }
}
