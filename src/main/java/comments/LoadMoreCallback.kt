package comments

import app.comments.viewmodel.LogEntry
import app.listener.MessageAdapter
import app.state3.Resource
import log.Logger

/**
 * Receives the replies loaded for the comment of a row whose show-replies control was pressed: on
 * success the row gets a node (if it had none yet) holding the rows of the loaded thread; on error
 * the row goes back to offering the load.
 */
class LoadMoreCallback(
    private val item: MessageAdapter,
    private val fragment: CommentsFragment2,
    private val position: Int
) : (Resource<List<LogEntry>?>) -> Unit {
    override fun invoke(resource: Resource<List<LogEntry>?>) {
        if (resource.isLoading) return
        Logger.info("CommentsFragment", "onRepliesLoaded: pos=$position, error=${resource.isError}")
        if (!fragment.isAdded || !resource.hasData()) {
            item.setExpanded(false)
            return
        }
        val node = item.toggleListener ?: wrap()
        addReplies(item, node)
        node.setExpanded(true)
    }

    /**
     * A row for each reply of the row's comment, and under each the rows of its own replies.
     */
    private fun addReplies(parent: MessageAdapter, node: CommentTreeNode) {
        for (reply in parent.item.children) {
            val row = MessageAdapter(parent.item, reply, parent.position + 1, parent.listener, node)
            if (reply.children.isEmpty()) {
                node.addChild(row)
            } else {
                val replyNode = CommentTreeNode(row)
                row.attachNode(replyNode)
                node.addChild(replyNode)
                addReplies(row, replyNode)
                replyNode.setExpanded(true)
            }
        }
    }

    /**
     * Puts the row in a node of its own, at the row's place in its group.
     */
    private fun wrap(): CommentTreeNode {
        val node = CommentTreeNode(item)
        item.attachNode(node)
        val group = item.extras ?: return node
        val index = group.indexOfChild(item)
        group.removeChild(item)
        group.insertChild(index - 1, node)
        return node
    }
}
