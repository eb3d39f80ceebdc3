package tree

/**
 * An entry of a tree that is shown as a flat list: one row of its own and, for a node that is
 * expanded, the rows of its children below it. A change anywhere is passed up to the root, whose
 * listener (the list's adapter) redraws.
 */
open class TreeItem {
    var parent: TreeItem? = null
    var onChange: (() -> Unit)? = null

    private var expanded = false

    val isExpanded: Boolean
        get() = expanded

    open fun setExpanded(expanded: Boolean) {
        if (this.expanded == expanded) return
        this.expanded = expanded
        changed()
    }

    /**
     * The rows this entry shows, in order.
     */
    open fun collectRows(rows: MutableList<TreeItem>) {
        rows.add(this)
    }

    fun changed() {
        val p = parent
        if (p != null) p.changed() else onChange?.invoke()
    }
}
