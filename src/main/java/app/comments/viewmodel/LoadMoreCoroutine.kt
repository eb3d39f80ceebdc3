package app.comments.viewmodel

import app.state3.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Loads the replies under `comment`: reports loading first, fetches on the IO context,
 * then delivers the result.
 */
class LoadMoreCoroutine(
    private val callback: (Resource<List<LogEntry>?>) -> Unit,
    private val vm: CommentsViewModel,
    private val comment: LogEntry
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Emitted before the fetch so the caller shows progress even if the request fails.
        callback(Resource.createLoading())
        val result = withContext(Dispatchers.IO) {
            vm.repository.requestSubTree(vm.shortId, comment)
        }
        vm.deliverCommentsResult(result, callback)
    }
}
