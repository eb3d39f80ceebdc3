package app.listener;

import androidx.recyclerview.widget.RecyclerView;

import app.comments.viewmodel.LogEntry;
import comments.CommentTreeNode;
import tree.TreeItem;

/**
 * One comment's row in the threaded list: the comment, the comment it replies to, its depth
 * (1 for a top-level comment), the group it sits in (null at the top level), the node that holds
 * its own replies once it has one, and the view holder that shows it while it is on screen.
 */
public class MessageAdapter extends TreeItem {
    private final LogEntry parentItem;
    private final LogEntry item;
    private final int position;
    private final ItemActionListener listener;
    private CommentTreeNode extras;
    private CommentTreeNode toggleListener;
    private RecyclerView.ViewHolder viewHolder;

    public MessageAdapter(LogEntry parentItem, LogEntry item, int position, ItemActionListener listener) {
        this(parentItem, item, position, listener, null);
    }

    public MessageAdapter(LogEntry parentItem, LogEntry item, int position, ItemActionListener listener, CommentTreeNode extras) {
        this.parentItem = parentItem;
        this.item = item;
        this.position = position;
        this.listener = listener;
        this.extras = extras;
    }

    public LogEntry getParentItem() {
        return parentItem;
    }

    public LogEntry getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }

    public ItemActionListener getListener() {
        return listener;
    }

    public CommentTreeNode getExtras() {
        return extras;
    }

    public void setExtras(CommentTreeNode extras) {
        this.extras = extras;
    }

    public CommentTreeNode getToggleListener() {
        return toggleListener;
    }

    /**
     * The node that holds this comment's replies, with this row as its header.
     */
    public void attachNode(CommentTreeNode node) {
        toggleListener = node;
    }

    public RecyclerView.ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
