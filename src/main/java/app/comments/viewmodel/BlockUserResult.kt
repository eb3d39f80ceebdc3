/*
 * Suspending function object that asks the repository to block the given entry's author, passing
 * commenterHex and the entry's title, and returns the repository's Boolean; the scope argument is
 * unused.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineScope

class BlockUserResult(
    private val vm: CommentsViewModel,
    private val comment: LogEntry
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        vm.repository.blockCommenter(comment.author.commenterHex, comment.title)
}
