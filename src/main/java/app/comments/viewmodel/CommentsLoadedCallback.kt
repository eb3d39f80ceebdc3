/*
 * Event listener for a root-comment download task. When the task succeeded and rootComments is
 * non-null, it passes them to handleCommentsRefresh; any other outcome passes null.
 */
package app.comments.viewmodel

import comments2.DownloadRootCommentsTask
import rs.lib.mp.event.Event

class CommentsLoadedCallback(private val task: DownloadRootCommentsTask, private val vm: CommentsViewModel) :
    (Event) -> Unit {
    override fun invoke(event: Event) {
        if (task.isSuccess() && task.rootComments != null) {
            // rootComments is read again here; if it changed to null since the check, checkNotNull
            // throws IllegalStateException.
            vm.handleCommentsRefresh(checkNotNull(task.rootComments))
        } else {
            vm.handleCommentsRefresh(null)
        }
    }
}
