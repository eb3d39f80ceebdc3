package comments

import androidx.lifecycle.ViewModelProvider
import app.comments.viewmodel.CommentsViewModel
import app.comments.viewmodel.LogEntry
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import log.Logger

/**
 * Ends the "Comment deleted" snackbar: unless its undo action was pressed, the comment is deleted
 * for good through the comments view model that the fragment shares with its parent.
 */
class SnackbarDismissCallback(
    private val position: Int,
    private val fragment: CommentsFragment2,
    private val comment: LogEntry
) : BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        Logger.info("CommentsFragment", "snackbar: dismissed, pos=$position, event=$event")
        if (event == DISMISS_EVENT_ACTION) return
        val viewModel = ViewModelProvider(fragment.requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.onDeleteConfirmed(comment)
    }
}
