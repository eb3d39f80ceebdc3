/*
 * Shows a thread of comments as an expandable tree in a RecyclerView and keeps that tree in step
 * with a shared CommentsViewModel. bind() stores the list and adapter, subscribes to view-model
 * streams and installs callbacks, and must run before any tree method. Row events come in through
 * adapterListener and go to the view model. The view model's callbacks then come back here to add
 * replies, show the action popup, show confirmation dialogs or detach a row with an undo snackbar.
 * Each tree edit works on MessageAdapter rows, the CommentTreeNode groups that hold them, and the
 * adapter's root list.
 */
package comments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import app.comments.viewmodel.CommentsViewModel
import app.comments.viewmodel.LogEntry
import app.listener.ItemActionListener
import app.listener.MessageAdapter
import app.state3.RequestStatus
import app.state3.TitledCode
import yo.app.R
import app.util2.PropertyBag
import app.util4.toMap

import tree.TreeItem

import log.Logger

import i18n.Strings

/**
 * Relies on bind() for its list, adapter and view model; those lateinit fields throw if touched
 * earlier.
 */
class CommentsFragment2 : Fragment() {
    private lateinit var parentListView: RecyclerView
    private lateinit var commentsAdapter: CommentsAdapter
    /**
     * Called only with a non-null status, through onSelectionChanged.
     */
    var onItemSelected: ((RequestStatus) -> Unit)? = null
    private lateinit var viewModel: CommentsViewModel
    /**
     * Set to false when a deletion snackbar appears and to true when its Undo action runs.
     */
    private var undoPending = false
    /**
     * The emitted value is ignored. Posting defers the full refresh to the list's message queue,
     * so it does not run while the RecyclerView is busy laying out or scrolling.
     */
    private val onDataSetChangedListener: (Boolean) -> Unit = { _ ->
        parentListView.post {
            commentsAdapter.notifyDataSetChanged()
        }
    }
    private val onSelectionChanged = { state: RequestStatus? ->
        if (state != null) {
            onItemSelected?.invoke(state)
        }
    }

    /**
     * A null emission throws IllegalStateException. The first list is built only into an empty
     * adapter, so repeated emissions never add duplicate rows. An empty list clears a filled
     * adapter, and any other list is ignored once rows exist.
     */
    private val onCommentsLoaded = { comments: List<LogEntry>? ->
        checkNotNull(comments)
        if (commentsAdapter.itemCount == 0) {
            populateComments(comments)
        } else if (comments.isEmpty()) {
            commentsAdapter.clear()
        }
    }
    /**
     * Input is disabled while sending is true. If no edit fragment is attached, nothing happens.
     */
    private val onLoadingChanged: (Boolean?) -> Unit = { state ->
        checkNotNull(state)
        editFragment?.setInputEnabled(!state)
    }
    /**
     * Maps the listener's methods to row actions: show more, reply, open the actions menu, and
     * report that a row was shown.
     */
    private val adapterListener = object : ItemActionListener {
        override fun removeItem(position: Int, item: MessageAdapter) {
            Logger.info("CommentsFragment", "onShowMore: pos=${position}, item=${item.item}")
            // The row is expanded and redrawn first, so it changes at once, before the commenter
            // info request completes.
            item.setExpanded(true)
            commentsAdapter.notifyItemChanged(position)
            viewModel.fetchCommenterInfo(item.item, LoadMoreCallback(item, this@CommentsFragment2, position))
        }

        override fun bindItem(position: Int, item: LogEntry) {
            Logger.info("CommentsFragment", "onReply: pos=$position, item=$item")
            viewModel.onCommentClicked(position)
        }

        override fun bindView(view: View, position: Int, item: LogEntry) {
            Logger.info("CommentsFragment", "onShowMenu: pos=$position, item=$item")
            requestMenuItems(view, position, item)
        }

        override fun addItem(position: Int, item: MessageAdapter) {
            viewModel.onCommentShown(item.item)
        }
    }

    /**
     * Looked up on every access, so the result is null whenever no child fragment has that tag.
     */
    private val editFragment: CommentEditFragment?
        get() {
            val fragment = childFragmentManager.findFragmentByTag("CommentEditFragment")
            return fragment as CommentEditFragment?
        }

    /**
     * Requires the row to have a parent group, otherwise checkNotNull throws. It takes the row out
     * and puts it back at the same place, now inside its own node.
     */
    private fun ungroupItem(item: MessageAdapter): CommentTreeNode {
        val group = checkNotNull(item.extras)
        val index = group.indexOfChild(item)
        group.removeChild(item)
        return wrapInGroup(item, group, index)
    }

    /**
     * Wraps the row in a fresh node and puts that node back in the group. For example, index 3 in
     * a group with itemCount 5 gives insertChild(2), while an index above itemCount appends.
     */
    private fun wrapInGroup(item: MessageAdapter, group: CommentTreeNode, index: Int): CommentTreeNode {
        val node = CommentTreeNode(item)
        item.attachNode(node)
        // index counts the group's header item, hence the offset
        if (index > group.itemCount) {
            group.addChild(node)
        } else {
            group.insertChild(index - 1, node)
        }
        // Expanded so the new node's children are visible at once.
        node.setExpanded(true)
        return node
    }

    /**
     * Covers three cases. A row with no parent group is removed from the adapter as a whole tree
     * item. A row whose comment has children loses its wrapping node, and its replies go with it.
     * A leaf row is removed on its own. The row is returned so an undo can put it back.
     */
    private fun detachItemAt(position: Int): MessageAdapter {
        val item = commentsAdapter.getItemAt(position) as MessageAdapter
        val parent = item.extras
        if (parent == null) {
            val treeItem = commentsAdapter.getTreeItemAt(position)
            commentsAdapter.removeTreeItem(treeItem)
        } else if (item.item.children.isNotEmpty()) {
            item.toggleListener?.let {
                parent.removeChild(it)
            }
        } else {
            parent.removeChild(item)
        }
        return item
    }

    private fun addComment(position: Int, comment: LogEntry) {
        val commentNode: TreeItem
        // A comment without a tag becomes a new top-level node at level 1. It is appended when
        // position is at or past the current root count, and inserted otherwise.
        if (comment.tag == null) {
            val item0 = MessageAdapter(null, comment, 1, adapterListener)
            commentNode = CommentTreeNode(item0)
            item0.attachNode(commentNode as CommentTreeNode)
            if (position >= commentsAdapter.rootCount) {
                commentsAdapter.addNode(commentNode as CommentTreeNode)
            } else {
                commentsAdapter.insertNode(position, commentNode as CommentTreeNode)
            }
            commentNode.setExpanded(true)
            return
        } else {
            // Otherwise the row just above position is treated as the parent. The new row's level
            // is one more than the parent's, and the row gets its own node only if the comment
            // already has children.
            val parentRow = commentsAdapter.getItemAt(position - 1) as MessageAdapter
            if (comment.children.isEmpty()) {
                commentNode = MessageAdapter(parentRow.item, comment, parentRow.position + 1, adapterListener, parentRow.extras)
            } else {
                val childRow = MessageAdapter(parentRow.item, comment, parentRow.position + 1, adapterListener, parentRow.extras)
                val convert = CommentTreeNode(childRow)
                childRow.attachNode(convert)
                commentNode = convert
            }
            // The slot is the comment's index in the parent comment's children. For example, [a,
            // b, c] with b gives index 1. If the comment is not found, or the parent row has no
            // node, nothing is added.
            val index = parentRow.item.children.indexOf(comment)
            if (index == -1) {
                return
            }
            val parent = parentRow.toggleListener
                ?: return
            if (index >= parent.size) {
                parent.addChild(commentNode)
            } else {
                parent.insertChild(index, commentNode)
            }
            if (commentNode is CommentTreeNode) {
                commentNode.setExpanded(true)
            }
        }
    }
    /**
     * Position -1 puts the reply at the top of the list as a bare row.
     */
    private fun addReply(position: Int, comment: LogEntry) {
        if (position == -1) {
            commentsAdapter.insertNode(0, MessageAdapter(null, comment, 1, adapterListener, null))
            return
        }
        val item = commentsAdapter.getItemAt(position) as MessageAdapter
        // When the reply has more than one child, or the target row already has a node, the reply
        // is appended to that node. If that node is not a CommentTreeNode, nothing is added.
        if (comment.children.size > 1 || item.toggleListener != null) {
            val parent = item.toggleListener as? CommentTreeNode
                ?: return
            parent.addChild(MessageAdapter(item.item, comment, item.position + 1, adapterListener, parent))
        } else {
            // A leaf row is first turned into a group in place, using the same offset rule as
            // wrapInGroup, and the reply becomes that group's first child. If the row has no
            // parent group, nothing is added.
            val parent = item.extras ?: return
            val index = parent.indexOfChild(item)
            parent.removeChild(item)
            val wrapper = CommentTreeNode(item)
            item.attachNode(wrapper)
            if (index > parent.itemCount) {
                parent.addChild(wrapper)
            } else {
                parent.insertChild(index - 1, wrapper)
            }
            wrapper.setExpanded(true)
            wrapper.addChild(MessageAdapter(item.item, comment, item.position + 1, adapterListener, wrapper))
        }
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted AppCompat APIs, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    private fun showPopupMenu(view: View, position: Int, comment: LogEntry, list: List<TitledCode>) {

        val popupMenu = if (resources.getBoolean(R.bool.multiPane)) {
            PopupMenu(ContextThemeWrapper(activity, R.style.popupMenu), view)
        } else {
            PopupMenu(requireActivity(), view)
        }

        popupMenu.inflate(R.menu.commentActions)
        val menu = popupMenu.menu

        // The inflated entries are dropped, so only the view model's list is shown. Each item id
        // is its code, which onMenuItemSelected and getMenuIcon switch on.
        menu.clear()
        list.forEachIndexed { index, it ->
            val item = menu.add(0, it.code, 0, it.title)
            item.setIcon(getMenuIcon(it))
        }

        popupMenu.setOnMenuItemClickListener { item -> onMenuItemSelected(position, item) }
        // These callbacks are replaced each time a menu opens, so they act on the view and comment
        // of the most recent popup.
        viewModel.onBanAction = { bannedPosition, message ->
            showDeleteDialog(bannedPosition, message)
        }
        viewModel.onReplyAction = { blockedPosition, message ->
            showRetryDialog(blockedPosition, message)
        }
        // The row is detached before the snackbar appears. Undo puts the same row object back
        // through insertItem at the same pos.
        viewModel.onIndexCallback = { pos ->

            val commentsAdapterItem = detachItemAt(pos)
            undoPending = false
            val snackbar = Snackbar.make(
                view,
                Strings.localize("Comment deleted"), Snackbar.LENGTH_SHORT
            )
            val action = Strings.localize("Undo")
            snackbar.setAction(action) {
                Logger.info("CommentsFragment", "snackbar: undo")
                undoPending = true
                insertItem(pos, commentsAdapterItem)
            }
            snackbar.addCallback(
                SnackbarDismissCallback(pos, this, comment)
            )
            snackbar.show()

        }

        // The helper shows the popup instead of popupMenu.show(), because it can force icons,
        // which PopupMenu does not draw by default.
        val popupHelper = MenuPopupHelper(requireActivity(), popupMenu.menu as MenuBuilder, view)
        popupHelper.setForceShowIcon(true)
        popupHelper.show()
    }

    /**
     * Ids other than 0 to 4 do nothing, but true is still returned, so the click counts as
     * handled.
     */
    private fun onMenuItemSelected(position: Int, item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> {
                viewModel.onCommentClicked(position)
            }
            1 -> {
                viewModel.notifyIndexCallback(position)
            }
            2 -> {
                viewModel.onReportComment(position)
            }
            3 -> {
                viewModel.requestBlockUser(position)
            }
            4   -> {
                viewModel.requestBanUser(position)
            }

        }
        return true
    }

    /**
     * Codes without an icon return null, so the menu item is shown without one.
     */
    private fun getMenuIcon(item: TitledCode): Drawable? {
        val iconRes = when(item.code) {
            0 -> R.drawable.commentIcon
            1 -> R.drawable.indexIcon
            2 -> R.drawable.reportIcon
            3 -> R.drawable.blockIcon
            4 -> R.drawable.banIcon
            else -> return null
        }
        return ContextCompat.getDrawable(requireActivity(), iconRes)
    }

    /**
     * Each comment becomes its own expanded level-1 node, appended in list order. The log records
     * how long the build took in milliseconds.
     */
    private fun populateComments(list: List<LogEntry>) {
        val start = System.currentTimeMillis()
        list.forEach { comment ->
            val item0 = MessageAdapter(null, comment, 1, adapterListener)
            val node = CommentTreeNode(item0)
            item0.attachNode(node)
            commentsAdapter.addNode(node)
            node.setExpanded(true)
        }
        Logger.info("CommentsFragment", "populateComments: fininshed in ${System.currentTimeMillis() - start} ms ")
    }

    /**
     * Works like ungroupItem, but it locates and removes the row's existing node, not the row,
     * before wrapping the row again. Both the parent group and the node must be non-null.
     */
    private fun extractReply(item: MessageAdapter) {
        val group = checkNotNull(item.extras)
        val reply = checkNotNull(item.toggleListener)
        val index = group.indexOfNode(reply)
        group.removeChild(reply)
        wrapInGroup(item, group, index)
    }

    /**
     * Puts a detached row back. A row that had a parent group goes back in that group at position,
     * with a new node if it had one, and is appended if position is past the group's size.
     */
    private fun insertItem(position: Int, item: MessageAdapter) {
        var child: TreeItem
        val group = item.extras
        if (group != null) {
            child = item
            if (item.toggleListener != null) {
                child = CommentTreeNode(item)
                item.attachNode(child as CommentTreeNode)
            }
            if (position >= group.size) {
                group.addChild(child)
            } else {
                group.insertChild(position, child)
            }
            if (child is CommentTreeNode) {
                child.setExpanded(true)
                return
            }
            return
        }
        // A top-level row goes back at its comment's index in viewModel.comments. If there is no
        // list, or the comment is not in it, the row is not reinserted.
        if (position == -1) {
            return
        }
        val comment = item.item

        child = CommentTreeNode(item)
        item.attachNode(child)

        val comments = viewModel.comments.value ?: return
        val rootPos = comments.indexOf(comment)
        if (rootPos == -1) {
            return
        }
        if (rootPos >= commentsAdapter.rootCount) {
            commentsAdapter.addNode(child)
        } else {
            commentsAdapter.insertNode(rootPos, child)
        }
        child.setExpanded(true)
        return
    }


    /**
     * ACTION_SENDTO with a mailto URI limits the choice to mail apps. If no app can handle it, a
     * toast is shown instead of letting the exception escape.
     */
    private fun sendEmail(subject: String, body: CharSequence) {
        val email = Intent(Intent.ACTION_SENDTO)
        email.type = "message/rfc822"
        email.data = Uri.parse("mailto:")
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf("abuse@support.example"))
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, body)
        try {
            startActivity(Intent.createChooser(email, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opened through the view model's ban callback. The dialog cannot be cancelled, so it closes
     * only through its buttons, and only OK reaches the view model.
     */
    private fun showDeleteDialog(position: Int, message: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(message)
        builder.setPositiveButton("OK") { di: DialogInterface, which: Int ->
            confirmDelete(
                position,
                di, which
            )
        }
        builder.setNegativeButton(Strings.localize("Cancel")) { di: DialogInterface, which: Int ->
            onDeleteDialogDismissed(
                di, which
            )
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Opened through the view model's reply callback. OK confirms the block for the same position.
     */
    private fun showRetryDialog(position: Int, message: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(message)
        builder.setPositiveButton("OK") { di: DialogInterface, which: Int ->
            confirmRetry(
                position,
                di, which
            )
        }
        builder.setNegativeButton(Strings.localize("Cancel")) { di: DialogInterface, which: Int ->
            onRetryDialogDismissed(
                di, which
            )
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * The callback is set before the request, so a result delivered right away still finds it.
     * Each tap replaces the callback of the previous one.
     */
    private fun requestMenuItems(view: View, position: Int, comment: LogEntry) {
        viewModel.onShowCommentActionsPopup = { items ->
            showPopupMenu(view, position, comment, items)
        }
        viewModel.showCommentActions(position, comment)
    }

    fun bind(parentListView: RecyclerView, commentsAdapter: CommentsAdapter) {
        this.parentListView = parentListView
        this.commentsAdapter = commentsAdapter
        // Scoped to the parent fragment, so sibling fragments under the same parent share this
        // view-model instance.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.state.observe(onSelectionChanged)
        viewModel.sending.observe(onLoadingChanged)
        viewModel.onCommentsLoaded = { items ->
            populateComments(items)
        }
        viewModel.comments.observe(onCommentsLoaded)
        viewModel.onReplyCallback = { position, item ->
            addReply(position, item)
        }
        viewModel.onReplyAlt = { position, item ->
            addComment(position, item)
        }
        // register the listener only once
        viewModel.signedIn.takeIf {
            !it.hasObserver(onDataSetChangedListener)
        }?.observe(onDataSetChangedListener)
        viewModel.onShareCallback = { subject, message ->
            sendEmail(subject, message)
        }

        // Runs last, once every observer and callback is in place. requireArguments throws if the
        // fragment was created without arguments, as newInstance provides.
        val bundle = requireArguments()
        viewModel.setArgs(PropertyBag(bundle.toMap()))

    }

    /**
     * The guard skips cleanup when bind() never ran. Removing the observers stops the view model
     * from keeping references to this fragment's lambdas.
     */
    override fun onDestroy() {
        if (this::viewModel.isInitialized) {
            viewModel.sending.removeObserver(onLoadingChanged)
            viewModel.comments.removeObserver(onCommentsLoaded)
            viewModel.state.removeObserver(onSelectionChanged)
            viewModel.signedIn.removeObserver(onDataSetChangedListener)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * shortId is always stored, and hex only when it is non-null. bind() later passes these
         * arguments to the view model as a PropertyBag.
         */
        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment2 {
            val fragment = CommentsFragment2()
            val args = Bundle()
            args.putString("shortId", shortLandscapeId)
            hex?.let {
                args.putString("hex", it)
            }
            fragment.setArguments(args)
            return fragment
        }

    }

    /**
     * The dialog and the button id are not used; only the position goes to the view model.
     */
    private fun confirmDelete(position: Int, di: DialogInterface, which: Int) {
        viewModel.onBanUserConfirmed(position)
    }

    /**
     * Nothing is done here; the dialog just closes.
     */
    private fun onDeleteDialogDismissed(di: DialogInterface, which: Int) {}

    private fun onRetryDialogDismissed(di: DialogInterface?, which: Int) {}
    private fun confirmRetry(position:Int, di: DialogInterface, which: Int) {
        viewModel.onBlockUserConfirmed(position)
    }
}
