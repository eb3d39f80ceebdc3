/*
 * Holds an ordered list of menu actions, each identified by an integer code, and compares two
 * lists by their actions position by position. Actions are added either ready-made or from a bare
 * code, whose label then comes from ActionModeState.labelFor and whose checked flag starts false.
 */
package app.organizer

class ActionList() {
    val items: MutableList<MenuAction> = arrayListOf()

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ActionList) return false
        // The hash comparison is only a quick reject; lists that pass it are still compared action
        // by action below.
        if (hashCode() != other.hashCode()) return false

        if (this.items.size != other.items.size) return false
        for (i in 0 until this.items.size) {
            if (this.items[i] != other.items[i]) return false
        }

        return true
    }

    fun add(action: MenuAction) {
        items.add(action)
    }

    fun add(flag: Int) {
        add(MenuAction(flag, ActionModeState.labelFor(flag), false))
    }

    fun list(): List<MenuAction> = items

    fun hasActions(): Boolean = isNotEmpty()

    fun hasAction(flag: Int): Boolean = containsFlag(flag)

    fun isNotEmpty(): Boolean {
        return items.isNotEmpty()
    }

    /**
     * Matches the code exactly, not as a bit mask, so an action with code 17 is found by 17 but
     * not by 1 or 16.
     */
    fun containsFlag(flags: Int): Boolean {
        return items.any { it.code == flags }
    }

    /**
     * Removes every action with this code, so duplicates added earlier all go at once.
     */
    fun removeFlag(id: Int) {
        items.removeAll { it.code == id }
    }

    override fun hashCode(): Int {
        return this.items.hashCode()
    }

    override fun toString(): String {
        return "menu flags=" + this.items.joinToString(",")
    }
}
