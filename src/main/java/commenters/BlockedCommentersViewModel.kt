/*
 * Loads the commenters a user has blocked, or those they have banned, and sends unblock or unban
 * requests for single rows. init must run before anything else: it stores the arguments that mode
 * reads, sets the title and starts the first load, and refresh repeats that load. Each load
 * publishes loading, then success or error, through commentersData, while row progress during a
 * request goes to listener with the row's index. In banned mode both requests run a JsonUploadTask
 * whose finish signal is turned into a coroutine wait through a conflated channel; in blocked mode
 * they call CommentoWebClient on the IO dispatcher.
 */
package commenters

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.commento.CommentoWebClient
import app.comments.BannedCommentersResponse
import app.comments.BaseRequest
import app.comments.BaseResponse
import app.comments.BlockedCommentersResponse
import app.comments.CommenterHexRequest
import app.state3.CodedResult
import app.state3.Resource
import comments2.CommentsRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import logging.CommentsLogger
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonUploadTask
import i18n.Strings

class BlockedCommentersViewModel : ViewModel() {

    val title: ObservableValue<String?> = ObservableValue("WeatherApp")
    val commentersData: ObservableValue<Resource<List<Commenter>>> = ObservableValue(Resource.createEmpty())
    /**
     * Receives row updates: retryable results while a request runs or after it fails, and a
     * fromCache result carrying the removal index once a request succeeds.
     */
    var listener: ((CodedResult<Commenter>) -> Unit)? = null

    /**
     * Assigned only in init, so reading mode earlier throws because the property is not
     * initialized.
     */
    private lateinit var args: Bundle
    private val commenters: MutableList<Commenter> = ArrayList()
    private val sampleCommenters: List<Commenter> = listOf(
        Commenter().apply {
            this.name = "name 1"
        },
        Commenter().apply {
            this.name = "name 2"
        },
        Commenter().apply {
            this.name = "name 3"
        },
    )

    /**
     * Falls back to MODE_BLOCKED when the key is absent; only an exact MODE_BANNED value switches
     * the requests to the banned endpoints.
     */
    val mode: String get() =args.getString(EXTRA_MODE, MODE_BLOCKED)

    override fun onCleared() {
        commentersData.dispose()
    }

    fun init(bundle: Bundle?) {
        // A null bundle becomes an empty one, so mode resolves to blocked.
        args = bundle ?: Bundle()
        this.title.setValue(
            if (mode == MODE_BLOCKED) Strings.get("Blocked accounts")
            else Strings.get("Banned accounts")
        )

        loadCommenters()
    }

    fun refresh() {
        loadCommenters()
    }

    private fun loadCommenters() {
        // Any exception thrown inside the load ends as an error state instead of leaving the
        // loading state showing.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            commentersData.setValue(Resource.createError(Strings.get("Error")))
        }

        viewModelScope.launch(Dispatchers.Main + exceptionHandler) {
            commentersData.setValue(Resource.createLoading())

            val token = CommentsRepository.getCommenterToken()

            // Without a token no request is made and the error state is published at once.
            if (token.isNullOrEmpty()) {
                CommentsLogger.logComment("BlockedCommentersViewModel", "loadCommenters: no commenter token")
                commentersData.setValue(Resource.createError(Strings.get("Error")))

                return@launch
            }

            val commentersResponse = downloadCommentersList(token)
            if (commentersResponse != null && commentersResponse.isSuccess()) {
                // The old entries are dropped only after a successful response, so a failed
                // refresh leaves the previous list in memory.
                commenters.clear()
                val fetchedCommenters = when (commentersResponse) {
                    is BlockedCommentersResponse -> commentersResponse.blockedCommenters
                    is BannedCommentersResponse -> commentersResponse.bannedCommenters
                    else -> emptyList()
                }
                // Each fetched entry's commenterHex is kept in login, which later identifies the
                // commenter in the unblock or unban request.
                for (t in fetchedCommenters) {
                    val c = Commenter()
                    c.name = t.name
                    c.login = t.commenterHex
                    commenters.add(c)
                }
                commentersData.setValue(Resource.createSuccess(commenters))

            } else {
                CommentsLogger.logComment("BlockedCommentersViewModel", "loadCommenters: error")
                commentersData.setValue(Resource.createError(Strings.get("Error")))
            }
        }
    }

    fun onUnblockClick(position: Int) {
        // position must be a valid index into commenters, or this throws before any request is
        // sent.
        val commenter = commenters[position]
        // The flag is set and reported before the request starts, so the row can show progress
        // while it runs.
        commenter.processing = true
        listener?.invoke(CodedResult.createRetryable(position, commenter))

        // A thrown failure clears the flag and reports the row again so it can be retried.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            commenter.processing = false
            listener?.invoke(CodedResult.createRetryable(position, commenter))
        }

        viewModelScope.launch(Dispatchers.Main + exceptionHandler) {
            val token = CommentsRepository.getCommenterToken()

            if (token.isNullOrEmpty()) {
                CommentsLogger.logComment("BlockedCommentersViewModel", "loadCommenters: no commenter token")
                commenter.processing = false
                listener?.invoke(CodedResult.createRetryable(position, commenter))

                return@launch
            }

            val unblockResponse = unBlockCommenter(token, commenter);
            if (unblockResponse != null && unblockResponse.isSuccess()) {
                // Removal shifts later items, so the commenter's current index is looked up
                // when the request finishes instead of using the captured position.
                val index = commenters.indexOfFirst { it === commenter }
                if (index >= 0) {
                    commenters.removeAt(index)
                    listener?.invoke(CodedResult.fromCache(index, commenter))
                }
            } else {
                // A failed or null response clears the flag so the row can be retried.
                commenter.processing = false
                listener?.invoke(CodedResult.createRetryable(position, commenter))
            }
        }
    }

    private suspend fun downloadCommentersList(token: String): BaseResponse? {
        // Banned list goes through a raw upload task, as unban does; blocked mode uses the web
        // client's blocked list.
        if(mode == MODE_BANNED) {
            // A conflated channel holds one pending signal, so the finish callback never has to
            // suspend.
            val channel = Channel<Unit>(Channel.CONFLATED)
            // Host comes from the system property, or the default URL when it is unset; the body
            // carries only the token.
            val task = JsonUploadTask((System.getProperty("yo.commentsServerUrl") ?: "https://commento.weatherapp.example") + "/api/commenter/banned", BaseRequest(token).toJson())
            task.onFinishSignal.add {
                // trySend on a conflated channel always succeeds; if the task finishes before
                // receive is reached, the signal is kept until receive takes it.
                channel.trySend(Unit)
            }
            task.start()
            // suspend until the task reports completion
            channel.receive()
            // A failed task or a non-object result returns null, which loadCommenters treats as an
            // error.
            if (!task.isSuccess) return null
            val json = task.result
            return if (json is JsonObject) {
                BannedCommentersResponse.parse(json)
            } else {
                null
            }
        }

        // Blocked mode makes the blocking web call off the main thread.
        return withContext(Dispatchers.IO) {
            CommentoWebClient().blockedCommenters(token)
        }
    }

    private suspend fun unBlockCommenter(token: String, commenter: Commenter): BaseResponse? {
        if(mode == MODE_BANNED) {
            val channel = Channel<Unit>(Channel.CONFLATED)
            // The body carries the token and the commenter's login, which holds the hex taken from
            // the fetched list.
            val task = JsonUploadTask((System.getProperty("yo.commentsServerUrl") ?: "https://commento.weatherapp.example") + "/api/commenter/unban", CommenterHexRequest(token, commenter.login).toJson())
            task.onFinishSignal.add {
                channel.trySend(Unit)
            }
            task.start()
            // suspend until the task reports completion
            channel.receive()
            if (!task.isSuccess) return null
            val json = task.result
            return if (json is JsonObject) {
                // The parsed response is used only for its isSuccess check in onUnblockClick.
                BlockedCommentersResponse.parse(json)
            } else {
                null
            }
        }

        return withContext(Dispatchers.IO) {
            CommentoWebClient().unblockCommenter(token, commenter.login)
        }
    }

    companion object {
        /**
         * Bundle key for mode; its value should be MODE_BANNED or MODE_BLOCKED.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_BANNED = "banned"
        const val MODE_BLOCKED = "blocked"
    }
}
