/*
 * Holds the top-level entries in roots and flattens them into rows lazily: rows() asks each root
 * to collectRows and caches the list until the next tree change. Every root's onChange is set to
 * onTreeChange, which drops the cache and tells the RecyclerView to rebind everything, so a change
 * reported by any root refreshes the whole list. While bound, a view holder and its MessageAdapter
 * row point at each other. Binding also reports the row to its listener, and button presses reach
 * the listener with the row's current adapter position.
 */
package comments

import android.annotation.SuppressLint
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listener.MessageAdapter
import i18n.Strings
import tree.TreeItem
import ui.ViewUtils
import views.inflater
import yo.app.R

/**
 * The threaded comment list: top-level entries (a comment's node, or a lone comment row) shown as
 * rows in tree order, replies under their comment while its node is expanded. Each row tells the
 * row's listener when it is shown and when its reply, menu or show-replies control is pressed.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {
    /**
     * Top-level entries in display order; each one has its parent cleared and its onChange set
     * while it is here.
     */
    private val roots = ArrayList<TreeItem>()
    /**
     * Cached flattened rows; null means the list must be rebuilt on the next access.
     */
    private var rows: List<TreeItem>? = null

    /**
     * Drops the cache before notifying, so the rebind that follows reads the new rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    private val onTreeChange = {
        rows = null
        notifyDataSetChanged()
    }

    init {
        // The landscape card joins this list with its header and footer under stable ids.
        setHasStableIds(true)
    }

    val rootCount: Int
        get() = roots.size

    private fun rows(): List<TreeItem> {
        rows?.let { return it }
        val list = ArrayList<TreeItem>()
        for (root in roots) {
            root.collectRows(list)
        }
        rows = list
        return list
    }

    fun addNode(node: TreeItem) = insertNode(roots.size, node)

    fun insertNode(index: Int, node: TreeItem) {
        roots.add(index, node)
        // Cleared so the entry counts as top level; its changes reach this adapter through
        // onChange.
        node.parent = null
        node.onChange = onTreeChange
        onTreeChange()
    }

    fun removeTreeItem(item: TreeItem) {
        // An item that is not a root is ignored, and no refresh happens.
        if (!roots.remove(item)) return
        item.onChange = null
        onTreeChange()
    }

    fun clear() {
        // Detached first so the removed entries stop refreshing this adapter.
        roots.forEach { it.onChange = null }
        roots.clear()
        onTreeChange()
    }

    fun getItemAt(position: Int): TreeItem = rows()[position]

    /**
     * The top-level entry whose rows hold the given position.
     */
    fun getTreeItemAt(position: Int): TreeItem {
        // Flattens each root again instead of using the cache. For example, with roots of 3 and 2
        // rows, position 3 is past the first root's 0 to 2 and falls in the second root.
        var first = 0
        for (root in roots) {
            val list = ArrayList<TreeItem>()
            root.collectRows(list)
            if (position < first + list.size) return root
            first += list.size
        }
        // Reached when the position is at or beyond the total row count.
        throw IndexOutOfBoundsException("position=$position, count=$first")
    }

    override fun getItemCount(): Int = rows().size

    /**
     * Ids come from the comment's hashCode, so they stay the same across cache rebuilds as long as
     * that hash does; every row must be a MessageAdapter, or the cast throws.
     */
    override fun getItemId(position: Int): Long = (getItemAt(position) as MessageAdapter).item.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        return CommentViewHolder(parent.inflater.inflate(R.layout.comment_item, parent, false))
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val row = getItemAt(position) as MessageAdapter
        holder.bind(row)
        // The listener is told on every bind, so it hears again when a row is rebound after
        // scrolling.
        row.listener.addItem(position, row)
    }

    override fun onViewRecycled(holder: CommentViewHolder) {
        // Breaks the row's link to this holder, so the row no longer reaches a view that may now
        // show another comment.
        holder.row?.viewHolder = null
        holder.row = null
    }

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var row: MessageAdapter? = null

        private val authorView: TextView = itemView.findViewById(R.id.author)
        private val dateView: TextView = itemView.findViewById(R.id.date)
        private val textView: TextView = itemView.findViewById(R.id.text)
        private val replyButton: Button = itemView.findViewById(R.id.reply)
        private val menuButton: View = itemView.findViewById(R.id.menu)
        private val moreButton: Button = itemView.findViewById(R.id.more)
        private val progressView: View = itemView.findViewById(R.id.progress)

        fun bind(row: MessageAdapter) {
            // Unlinks the row this holder showed before, if any, so only one row points at this
            // holder.
            this.row?.viewHolder = null
            this.row = row
            row.viewHolder = this
            val comment = row.item
            val indent = itemView.resources.getDimensionPixelSize(R.dimen.comment_indent)
            // The start indent grows with the row's position minus one; for example, position 3
            // with a 16 px indent gives 32 px of start padding.
            itemView.setPaddingRelative(indent * (row.position - 1), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
            authorView.text = comment.author.name
            // A timestamp of 0 shows no date.
            dateView.text = if (comment.timestamp == 0L) "" else DateUtils.getRelativeTimeSpanString(comment.timestamp)
            textView.text = comment.text
            replyButton.text = Strings.get("Reply")
            moreButton.text = Strings.get("Show replies")
            // Replies the server has and that are not loaded yet: a button to load them, a
            // progress while they load.
            val repliesMissing = comment.hasReplies() && comment.children.isEmpty()
            // Show replies is visible while the row is collapsed, and the progress while it is
            // expanded; both stay hidden when the replies are loaded or there are none.
            ViewUtils.setVisible(moreButton, repliesMissing && !row.isExpanded)
            ViewUtils.setVisible(progressView, repliesMissing && row.isExpanded)
            // The click handlers read the holder's current row and position when clicked, not the
            // ones from bind time.
            replyButton.setOnClickListener { onRow { p, r -> r.listener.bindItem(p, r.item) } }
            menuButton.setOnClickListener { v -> onRow { p, r -> r.listener.bindView(v, p, r.item) } }
            moreButton.setOnClickListener { onRow { p, r -> r.listener.removeItem(p, r) } }
        }

        private fun onRow(action: (Int, MessageAdapter) -> Unit) {
            val r = row ?: return
            // The position is NO_POSITION while the item is being removed or the data has changed
            // but the list is not yet laid out again, and the click is dropped then.
            val p = bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) action(p, r)
        }
    }
}
