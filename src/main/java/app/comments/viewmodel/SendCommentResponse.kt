/*
 * Suspending function object that posts the given text under the view model's shortId and returns
 * the repository's resulting entry, or null.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineScope

class SendCommentResponse(
    private val vm: CommentsViewModel,
    private val text: String
) : suspend (CoroutineScope) -> LogEntry? {
    override suspend fun invoke(scope: CoroutineScope): LogEntry? =
        vm.repository.postComment(vm.shortId, text)
}
