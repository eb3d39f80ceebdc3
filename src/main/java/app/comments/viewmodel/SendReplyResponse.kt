/*
 * Suspending function object that posts text under shortId as a reply, passing the parent entry's
 * title as the third argument, and returns the repository's entry or null.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineScope

class SendReplyResponse(
    private val vm: CommentsViewModel,
    private val text: String,
    private val comment: LogEntry
) : suspend (CoroutineScope) -> LogEntry? {
    override suspend fun invoke(scope: CoroutineScope): LogEntry? =
        vm.repository.postComment(vm.shortId, text, comment.title)
}
