/*
 * Suspending function object that returns the repository's current commenter, or null, each time
 * it is invoked; the scope is ignored.
 */
package app.comments.viewmodel

import app.comments.Commenter
import kotlinx.coroutines.CoroutineScope

class CommenterInfoFetcher(private val vm: CommentsViewModel) :
    suspend (CoroutineScope) -> Commenter? {
    override suspend fun invoke(scope: CoroutineScope): Commenter? = vm.repository.getCurrentCommenter()
}
