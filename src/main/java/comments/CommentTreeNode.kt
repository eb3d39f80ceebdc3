package comments

import app.listener.MessageAdapter
import tree.TreeItem

/**
 * A comment with its replies: the comment's own row (the header) and, when expanded, the rows of
 * its replies. Indexes of children count the header as 0.
 */
class CommentTreeNode(val item: MessageAdapter) : TreeItem() {
    private val children = ArrayList<TreeItem>()

    init {
        item.parent = this
    }

    val size: Int
        get() = children.size

    val itemCount: Int
        get() = children.size

    fun addChild(child: TreeItem) = insertChild(children.size, child)

    fun insertChild(index: Int, child: TreeItem) {
        children.add(index, child)
        child.parent = this
        // The reply's row, or the header of the reply's node, now sits in this group.
        val row = if (child is CommentTreeNode) child.item else child as MessageAdapter
        row.extras = this
        changed()
    }

    fun removeChild(child: TreeItem) {
        if (children.remove(child)) changed()
    }

    fun indexOfChild(child: TreeItem): Int = children.indexOf(child) + 1

    fun indexOfNode(node: CommentTreeNode): Int = indexOfChild(node)

    override fun collectRows(rows: MutableList<TreeItem>) {
        rows.add(item)
        if (!isExpanded) return
        for (child in children) {
            child.collectRows(rows)
        }
    }
}
