/*
 * Holds the state of a comments screen and sits between the UI and CommentsRepository. The UI
 * observes the ObservableValue fields and registers callbacks. setArgs must run first, since
 * shortId and hex read the lateinit arguments, and it starts either a plain load or a commenter
 * lookup followed by a load. Most actions launch a coroutine in viewModelScope on the main
 * dispatcher and move blocking work to Dispatchers.IO. They wait for repository tasks by listening
 * on onFinishSignal and suspending on a zero-capacity Channel. Comments form a tree, and every
 * index passed to or from the UI is a position in the parent-before-children depth-first order
 * shared by findCommentByHex, indexOfComment and getItemAt.
 */
package app.comments.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comments.Commenter
import app.core2.getWorkerThread
import app.core2.logDebug
import app.core2.writeLog
import i18n.Strings
import app.state3.MessageInfo
import app.state3.RequestStatus
import app.state3.Resource
import app.state3.TitledCode
import app.util2.MiscHelper
import app.util2.PropertyBag
import app.util3.truncateShort
import comments2.CommentCounter
import comments2.CommentsRepository
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class CommentsViewModel : ViewModel() {
    /**
     * Pairs a matched entry with its position in the depth-first order used by getItemAt, so that
     * index can be handed to UI callbacks.
     */
    private class ItemLocation(
        val item: LogEntry,
        val index: Int
    )

    /**
     * Mirrors repository.isLoggedIn() after loads and the outcome of the sign-in flows; signOut
     * resets it to false.
     */
    val signedIn = ObservableValue(false)
    /**
     * Set false when a load or send starts and true once results are delivered; setArgs
     * initialises it to whether comments are already held.
     */
    val loading = ObservableValue(false)
    /**
     * PROGRESS while a load runs, DEFAULT after a delivered list, ERROR after a null result;
     * onCommentShown only requests another page while it is DEFAULT.
     */
    val state = ObservableValue(RequestStatus.DEFAULT)
    /**
     * True while a comment send, sign-in, name update, ban or block is in flight.
     */
    val sending = ObservableValue(false)
    /**
     * Holds top-level entries with replies nested in children; it is null until the first
     * successful load and empty while resetAndRequestComments runs.
     */
    val comments = ObservableValue<List<LogEntry>?>(null)
    val user = ObservableValue<Commenter?>(null)
    /**
     * Read from the repository on every access; its count limits paging and canModerate gates the
     * Delete and Ban actions.
     */
    val permissions: CommentCounter
        get() = repository.commentCounter
    private lateinit var arguments: PropertyBag
    internal val repository = CommentsRepository()
    /**
     * Holds an action that needed an account. It is run and cleared after signInWithGoogleToken or
     * updateNameAndFinishSignIn succeeds, and it stays stored when sign-in fails.
     */
    internal var pendingAction: (() -> Unit)? = null
    private var signInResult: (() -> Unit)? = null

    /**
     * Must be assigned before showCommentActions, which calls it directly; an unset lateinit
     * throws.
     */
    lateinit var onShowCommentActionsPopup:(List<TitledCode>) -> Unit

    var messageListener: ((MessageInfo) -> Unit)? = null

    var onCancelSignInAction: (() -> Unit)? = null
    var onSignInStartAction: (() -> Unit)? = null
    private var onSignOut: (() -> Unit)? = null
    var onCommentsLoaded: ((List<LogEntry>) -> Unit)? = null
    var onStateChanged: ((RequestStatus) -> Unit)? = null
    var onStateChangedAlt: ((RequestStatus) -> Unit)? = null

    var onReplyCallback: ((Int, LogEntry) -> Unit)? = null
    var onReplyAlt: ((Int, LogEntry) -> Unit)? = null
    var onShareCallback: ((String, CharSequence) -> Unit)? = null
    var onErrorCallback: ((String) -> Unit)? = null
    var onIndexCallback: ((Int) -> Unit)? = null


    /**
     * Reads the required shortId argument and strips the com.example. text, so com.example.abc
     * becomes abc.
     */
    internal val shortId: String get() {
        val s = arguments.getRequiredString("shortId")
        return if (s.startsWith("com.example.")) s.replace("com.example.", "") else s
    }
    /**
     * When set, loads fetch the comment tree around this id and onCommentShown never pages.
     */
    private val hex: String? get() = arguments.getString("hex")
    var onItemReply: ((Int, LogEntry) -> Unit)? = null
    var onReplyAction: ((Int, String) -> Unit)? = null
    var onBanAction: ((Int, String) -> Unit)? = null


    /**
     * Fetches the current commenter on the IO dispatcher before loading. With no commenter the
     * load is skipped and state becomes ERROR via handleCommentsLoaded(null). setArgs uses this
     * path when the repository is logged in but has no currentUser.
     */
    private fun loadCommenterInfoAndComments() {
        viewModelScope.launch(
            ClearCommentsExceptionHandler(this) + Dispatchers.Main) {

                loading.value = false
                state.value = RequestStatus.PROGRESS
                val commenter = withContext(Dispatchers.IO, CommenterInfoFetcher(this@CommentsViewModel))
                if (commenter != null) user.value = commenter
                if (commenter != null) {
                    requestComments()
                } else {
                    handleCommentsLoaded(null)
                }
            }

    }

    /**
     * A null list only sets ERROR and keeps any comments already shown; a list replaces comments
     * and refreshes signedIn.
     */
    internal fun handleCommentsLoaded(list: List<LogEntry>?) {
        if (list == null) {
            state.value = RequestStatus.ERROR
        }
        else
        {
            loading.value = true
            state.value = RequestStatus.DEFAULT
            comments.value = list
            signedIn.value = repository.isLoggedIn()
        }
    }

    /**
     * Publishes repository.comments rather than the passed list, which goes only to
     * onCommentsLoaded; a null list sets ERROR.
     */
    internal fun handleCommentsRefresh(list: List<LogEntry>?) {
        if (list == null) {
            state.value = RequestStatus.ERROR
        }
        else
        {
            loading.value = true
            state.value = RequestStatus.DEFAULT
            comments.value = repository.comments
            onCommentsLoaded?.invoke(list)
        }
    }
    /**
     * Wraps a null list as an error Resource and any other list, empty included, as success.
     */
    internal fun deliverCommentsResult(list: List<LogEntry>?, callback: (Resource<List<LogEntry>?>) -> Unit) {
        if (list == null) {
            callback(Resource.createError(null))
        }
        else
        {
            callback(Resource.createSuccess(list))
        }
    }

    /**
     * Does nothing at all when no hex argument is set. After publishing the list it looks up the
     * hex entry and, if found, reports its depth-first index and entry through onItemReply.
     */
    private fun handleRepliesLoaded(list: List<LogEntry>?) {
        val hex = this.hex ?: return
        if (list == null) {
            state.value = RequestStatus.ERROR
        }
        else
        {
            loading.value = true
            state.value = RequestStatus.DEFAULT
            comments.value = list
            val locator = findCommentByHex(hex)
            if (locator != null) {
                onItemReply?.invoke(locator.index, locator.item)
            }

            signedIn.value = repository.isLoggedIn()
        }
    }

    /**
     * Returns the entry whose title equals hex, with its depth-first index. For A with children B
     * and C, followed by D, the order is A 0, B 1, C 2, D 3, so finding D gives index 3. Returns
     * null when comments is null or nothing matches.
     */
    private fun findCommentByHex(hex: String): ItemLocation? {
        val list = comments.value ?: return null
        val quene = list.toMutableList()
        var i = 0
        // Depth-first walk over the comment tree
        while (quene.isNotEmpty()) {
            val itm = quene.removeFirst()
            if (itm.title == hex) {
                return ItemLocation(itm, i)
            }
            if (itm.children.isNotEmpty()) {
                // Inserting the children at the front visits a whole subtree before the parent's
                // next sibling; appending them would give breadth-first numbers that no longer
                // match getItemAt.
                quene.addAll(0, itm.children)
            }
            i++
        }
        return null
    }

    /**
     * Must be called on the worker thread with a non-empty shortId, or assertThread or check fails
     * before anything is launched.
     */
    internal fun requestComments() {
        getWorkerThread().assertThread()
        check(shortId.isNotEmpty())
        viewModelScope.launch(DeleteCommentExceptionHandler(this) + Dispatchers.Main) {
            doRequestComments()
        }


    }

    /**
     * Asks the repository for the next page and returns without waiting; CommentsLoadedCallback
     * handles the result. Setting PROGRESS here also stops onCommentShown from requesting another
     * page until state is DEFAULT again.
     */
    private fun loadMoreComments() {
        getWorkerThread().assertThread()
        check(shortId.isNotEmpty())
        MuteUserExceptionHandler(this)

        loading.value = false
        state.value = RequestStatus.PROGRESS
        val task = repository.requestCommentsPage(shortId)
        task.onFinishSignal.listen(CommentsLoadedCallback(task, this))
    }

    /**
     * Empties comments before reloading, so stale entries are gone while the request runs; it is
     * called after sign-in, ban and block.
     */
    internal suspend fun resetAndRequestComments() {
        comments.value = emptyList()
        doRequestComments()

    }

    /**
     * A null result is turned into an exception, so it reaches SendCommentExceptionHandler instead
     * of a SUCCESS report. The new comment is reported with index -1, whereas sendReply passes the
     * depth-first index of the parent.
     */
    internal fun sendComment(message: String) {
        viewModelScope.launch(SendCommentExceptionHandler(this) + Dispatchers.Main) {
                onStateChangedAlt?.invoke(RequestStatus.PROGRESS)
                sending.value = true
                loading.value = false
                val comment = withContext(Dispatchers.IO, SendCommentResponse(this@CommentsViewModel, message))
                sending.value = false
                loading.value = true
                if (comment == null) {
                    throw Exception("Error sending comment")
                }
                onStateChangedAlt?.invoke(RequestStatus.SUCCESS)
                onReplyCallback?.invoke(-1, comment)

            }
    }

    /**
     * Uses the same depth-first walk as getItemAt but matches by title. It throws when the item is
     * absent, and inside sendReply that exception lands in ErrorHandler.
     */
    internal fun indexOfComment(item: LogEntry, list: List<LogEntry>):Int {
        val quene = ArrayList<LogEntry>(list)
        var i = 0
        while (quene.isNotEmpty()) {
            val itm = quene.removeAt(0)
            if (item.title == itm.title) {
                return i
            }
            if (itm.children.isNotEmpty()) {
                quene.addAll(0, itm.children)
            }
            i++
        }
        throw RuntimeException("Item NOT found hex=${item.title}, count=${list.size}")
    }

    /**
     * Reports progress through onStateChanged and leaves state alone. After success it finds the
     * replied-to entry's index in the current comments. A null comments list or a missing entry
     * throws, and ErrorHandler then reports ERROR and a localized error message.
     */
    internal fun sendReply(message: String, replyItem: LogEntry) {
        viewModelScope.launch(ErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main) {

            onStateChanged?.invoke(RequestStatus.PROGRESS)
            val commentLog = withContext(Dispatchers.IO, SendReplyResponse(this@CommentsViewModel, message, replyItem))
            if (commentLog != null) {
                onStateChanged?.invoke(RequestStatus.SUCCESS)
                val container = checkNotNull(comments.value)
                val i = indexOfComment(replyItem, container)
                onReplyCallback?.invoke(i, commentLog)
            }
            else
            {
                onStateChanged?.invoke(RequestStatus.ERROR)
            }
        }

    }

    /**
     * With hex set it loads the subtree on the IO dispatcher; otherwise it starts an asynchronous
     * request and waits for it on a zero-capacity channel.
     */
    internal suspend fun doRequestComments() {
        MiscHelper.flushCache()
        loading.value = false
        state.value = RequestStatus.PROGRESS
        val hex = this.hex
        if (hex != null) {
            val list = withContext(Dispatchers.IO) { repository.requestCommentTree(shortId, hex) }
            handleRepliesLoaded(list)
        }
        else
        {
            val channel = Channel<Unit>(0)
            val task = repository.requestCommentsAsync(shortId)
            task.onFinishSignal.listen(LoadCommentsResumeCallback(channel))
            // Suspend until the task signals that it has finished
            channel.receive()
            // Success is read from the task, but the list comes from repository.comments; a failed
            // task becomes null and so ERROR.
            val list = if (task.isSuccess) repository.comments else null
            handleCommentsLoaded(list)
        }
    }

    /**
     * Inverse of indexOfComment: it walks in the same depth-first order and returns the entry at
     * position i, so for A with children B and C, followed by D, i = 2 returns C. An index past
     * the flattened count throws.
     */
    private fun getItemAt(i: Int, list: List<LogEntry>): LogEntry {
        val quene = ArrayList<LogEntry>(list)
        var index = 0
        while (quene.isNotEmpty()) {
            val itm = quene.removeAt(0)
            if (index == i) {
                return itm
            }
            if (itm.children.isNotEmpty()) {
                quene.addAll(0, itm.children)
            }
            index++
        }
        throw RuntimeException("Item NOT found for index=${i}, count=${list.size}")
    }

    /**
     * One channel is reused for the login wait and the moderator-status wait, and the isActive
     * checks after each wait stop the flow if the coroutine was cancelled meanwhile. A failed
     * login sets signedIn false and keeps pendingAction. Success fetches the commenter, the
     * moderator status and a fresh list, then runs pendingAction once.
     */
    fun signInWithGoogleToken(token: String) {
        writeLog("CommentsViewModel", "signInWithGoogleToken")
        viewModelScope.launch(SendReplyExceptionHandler(this) + Dispatchers.Main) {
                sending.value = true
                val channel = Channel<Unit>(0)
                val loginTask = repository.loginWithToken(token)
                loginTask.onFinishSignal.listen(SendReplyResumeCallback(channel))
                channel.receive()

                val success = loginTask.isSuccess
                if (!isActive) return@launch

                if (!success) {
                    signedIn.value = success
                    sending.value = false
                    return@launch
                }
                val commenter = withContext(Dispatchers.IO, CommenterInfoFetcher(this@CommentsViewModel))
                if (commenter != null) user.value = commenter
                val moderatorStatusTask= repository.requestModeratorStatus(shortId)
                moderatorStatusTask.onFinishSignal.listen(SendReplyCompleteCallback(channel))
                channel.receive()

                if (!isActive) return@launch

                resetAndRequestComments()
                pendingAction?.invoke()
                pendingAction = null
                // signedIn flips only after the reload and the pending action have run.
                signedIn.value = success
                sending.value = false
            }

    }

    /**
     * Sets sending true and starts the login without waiting; nothing in this method clears
     * sending, and LoadCommentsCallback handles the task's outcome.
     */
    fun signInWithHuaweiToken(idToken: String) {
        writeLog("CommentsViewModel", "signInWithGoogleToken")
        MiscHelper.flushCache()
        LoadCommentsExceptionHandler(this)
        sending.value = true
        val task = repository.loginWithHuaweiToken(idToken)
        task.onFinishSignal.listen(LoadCommentsCallback(task, this))
    }

    /**
     * Requires a non-empty name. Success needs both a successful task and a non-null
     * repository.currentUser, and only then are the moderator status, a fresh list and
     * pendingAction run. signedIn ends equal to that success flag.
     */
    fun updateNameAndFinishSignIn(name: String) {
        writeLog("CommentsViewModel", "updateNameAndFinishSignIn: " + name)
        check(name.isNotEmpty())
        viewModelScope.launch(LoadMoreExceptionHandler(this) + Dispatchers.Main) {
            sending.value = true
            val channel = Channel<Unit>(0)
            val task = repository.updateProfileName(name)
            task.onFinishSignal.listen(LoadCommenterResumeCallback(channel))
            channel.receive()
            var success = false
            if (task.isSuccess) {
                val commenter = repository.currentUser
                if (commenter != null) {
                    this@CommentsViewModel.user.value = commenter
                    success = true
                }
            }
            if (success) {
                val moderatorStatusTask = repository.requestModeratorStatus(
                    shortId)
                moderatorStatusTask.onFinishSignal.listen(LoadCommenterCompleteCallback(channel))
                channel.receive()
                resetAndRequestComments()
                pendingAction?.invoke()
                pendingAction = null
            }
            signedIn.value = success
            sending.value = false
            writeLog("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=" + success)
        }

    }

    /**
     * Worker thread only, with a non-empty shortId. LoadMoreCoroutine does the work and failures
     * go to LoadMoreErrorHandler; both receive the callback.
     */
    fun fetchCommenterInfo(item: LogEntry, callback: (Resource<List<LogEntry>?>) -> Unit) {
        getWorkerThread().assertThread()

        check(shortId.isNotEmpty())
        viewModelScope.launch(LoadMoreErrorHandler(this, callback) + Dispatchers.Main, block = LoadMoreCoroutine(callback, this, item))
    }



    /**
     * Resolves the entry from the depth-first index before launching, so the ban targets that
     * commenter even if comments changes while waiting. On success the message gives the settings
     * path for unbanning and the list is reloaded; on failure only a generic error is shown.
     */
    fun onBanUserConfirmed(i:Int) {
        val list = comments.value ?: return
        val item = getItemAt(i, list!!)

        viewModelScope.launch(BlockUserExceptionHandler(this) + Dispatchers.Main) {
                sending.value = true
                val channel = Channel<Unit>(0)
                val task = repository.banCommenter(item.author.commenterHex)
                task.onFinishSignal.listen(BlockUserResumeCallback(channel))
                channel.receive()

                sending.value = false
                val errorText = if (task.isSuccess) {
                    val link = Strings.settingsRoot() + "/" + Strings.translate("Advanced") + "/" + Strings.translate("Banned accounts")

                    Strings.format("{0} banned", item.author.name) +
                            "\n" +
                            Strings.format("You can unban the user in {0}", link)

                } else Strings.translate("Error")
                messageListener?.invoke(MessageInfo(errorText, true))
                if (task.isSuccess) {
                    this@CommentsViewModel.resetAndRequestComments()
                }

            }
    }

    /**
     * Only builds the confirmation title; onBanUserConfirmed performs the ban.
     */
    fun requestBanUser(i: Int) {
        val list = comments.value ?: return
        val item = getItemAt(i, list!!)
        val title = Strings.format("Are you sure to BAN {0}?", item.author.name)
        onBanAction?.invoke(i, title)
    }
    /**
     * Builds the block confirmation title and passes it, with the index, to onReplyAction;
     * onBlockUserConfirmed performs the block.
     */
    fun requestBlockUser(i: Int) {
        val list = comments.value ?: return
        val item = getItemAt(i, list!!)
        val title = Strings.format("Are you sure to block {0}?", item.author.name)
        onReplyAction?.invoke(i, title)
    }

    /**
     * Same flow as onBanUserConfirmed, but the work runs as an async on the IO dispatcher, and its
     * Boolean result decides the message and whether to reload.
     */
    fun onBlockUserConfirmed(i: Int) {
        val list = comments.value ?: return
        val item = getItemAt(i, list!!)
        viewModelScope.launch(ReportCommentExceptionHandler(this) + Dispatchers.Main) {
            sending.value = true
            val result = async(Dispatchers.IO, block = BlockUserResult(this@CommentsViewModel, item))
            val ok = result.await()
            sending.value = false
            val errorText = if (ok) {
                val link = Strings.settingsRoot() + "/" + Strings.translate("Advanced") + "/" + Strings.translate("Blocked accounts")
                Strings.format("{0} blocked", item.author.name) +
                        "\n" +
                        Strings.format("You can unblock the user in {0}", link)

            } else Strings.translate("Error")
            messageListener?.invoke(MessageInfo(errorText, true))
            if (ok) {
                this@CommentsViewModel.resetAndRequestComments()
            }
        }
    }

    fun cancelSignIn() {
        writeLog("CommentsViewModel", "onCancelSignIn")
        onCancelSignInAction?.invoke()
        repository.signOut()
    }

    /**
     * Triggers paging when the last top-level entry becomes visible. Every guard must pass: no hex
     * argument, item level at most 1, state DEFAULT, a non-zero permissions.count, and fewer
     * repository comments than that count. With a count of 50 and 20 comments held, showing the
     * last entry loads more; with 50 held it stops.
     */
    fun onCommentShown(item: LogEntry) {
        val hex = this.hex
        if(hex != null) return

        if(item.level > 1) return

        if(state.value!= RequestStatus.DEFAULT) return

        if(permissions.count == 0) return

        if(repository.comments.size >= permissions.count) return

        val list = comments.value ?: return
        // The last element is the last top-level entry, because replies live in children.
        val last = list[list!!.size - 1]

        if(item == last) {
            writeLog("CommentsViewModel", "onCommentItemShown: last item shown " + item)
            loadMoreComments()
        }


    }

    /**
     * Runs in its own scope rather than viewModelScope; pendingJob holds the job so onCleared can
     * cancel it. Only failure is reported, and the list is not reloaded here.
     */
    fun onDeleteConfirmed(commentItem:LogEntry) {
        val handler = ConfirmBlockExceptionHandler(this)
        pendingJob = CoroutineScope(handler + Dispatchers.Main).launch {
            val ok = repository.deleteComment(commentItem.title)
            if(!ok) {
                messageListener?.invoke(MessageInfo(Strings.translate("Error"), false))
            }
        }
    }

    private var pendingJob: Job? = null

    /**
     * Without a login the send is stored in pendingAction and sign-in is started; the sign-in
     * flows replay the send when they succeed.
     */
    fun onSendComment(message: String) {
        if(repository.isLoggedIn()) {
            sendComment(message)
        }
        else
        {
            pendingAction = { sendComment(message) }
            onSignInStartAction?.invoke()
        }
    }

    fun onCommentClicked(i: Int) {
        val list = comments.value ?: return
        val item = getItemAt(i, list!!)
        onItemReply?.invoke(i, item)
    }

    /**
     * Builds share text from the quoted comment, a link made from shortId and the entry's title,
     * and the author's name. It passes that text to onShareCallback together with Bad comment.
     */
    fun onReportComment(i: Int) {
        val list = comments.value ?: return
        val item = getItemAt(i, list!!)
        val sb = StringBuilder()
        sb.append("\"" + item.text + "\"")
        sb.append("\n")
        sb.append("\n")
        sb.append("http://landscape.example/l/" + shortId + "#commento-" + item.title)
        sb.append("\n")
        sb.append("\n")
        sb.append("Author: " + item.author.name)
        sb.append("\n")
        sb.append("\n")
        sb.append("\n")
        onShareCallback?.invoke("Bad comment", sb.toString())


    }

    fun reloadComments() {
        requestComments()
    }

    /**
     * Same deferral as onSendComment; this stored action also clears pendingAction itself when it
     * runs.
     */
    fun onSendReply(message: String, replyCommentItem: LogEntry) {
        if(repository.isLoggedIn()) {
            sendReply(message, replyCommentItem)
        }
        else
        {
            pendingAction = {
                sendReply(message, replyCommentItem)
                pendingAction = null
            }
            onSignInStartAction?.invoke()
        }
    }

    /**
     * Cancels repository requests and the delete job, disposes signedIn and loading, and nulls
     * most UI callbacks.
     */
    override fun onCleared() {
        repository.cancelRequests()
        loading.dispose()
        onSignInStartAction = null
        onCancelSignInAction = null
        onSignOut = null
        onReplyAction = null
        onErrorCallback = null
        messageListener = null
        onShareCallback = null
        pendingJob?.cancel()
        pendingJob = null
        onStateChangedAlt = null
        signInResult = null
        onItemReply = null
        signedIn.dispose()
    }
    /**
     * Action codes are 0 Reply, always shown; 1 Delete, for a signed-in moderator or the author; 2
     * Report, unless a signed-in user owns the comment; and 3 Block and 4 Ban, only on others'
     * comments, with Ban also needing canModerate. Signed out gives Reply and Report; on one's own
     * comment, Reply and Delete; a moderator on someone else's comment gets all five.
     */
    fun showCommentActions(i: Int, commentItem: LogEntry) {
        val user = user.value
        val canModerate = user != null
        val list = ArrayList<TitledCode>()
        list.add(TitledCode(0, Strings.translate("Reply")))
        val isOwner = user != null && commentItem.author.commenterHex == user?.commenterHex
        if(canModerate and (permissions.canModerate() || isOwner))
        {
            list.add(TitledCode(1, Strings.translate("Delete")))
        }
        if(!canModerate or !isOwner)
        {
            list.add(TitledCode(2, Strings.translate("Report")))
        }
        if(user != null && commentItem.author.commenterHex != user?.commenterHex)
        {
            list.add(TitledCode(3, Strings.format("Block {0}", commentItem.author.name)))
        }
        if(user != null && commentItem.author.commenterHex != user?.commenterHex && permissions.canModerate())
        {
            list.add(TitledCode(4, Strings.format("Ban {0}", commentItem.author.name)))
        }
        onShowCommentActionsPopup(list)
    }

    /**
     * Chooses the Huawei or the Google token login by the app's store.
     */
    fun onSignInSuccess(token: String) {
        logDebug("CommentsViewModel", "onSignInSuccess: token=" + token.truncateShort())
        if(YoModel.store == Store.HUAWEI) {
            signInWithHuaweiToken(token)
        }
        else
        {
            signInWithGoogleToken(token)
        }
    }

    /**
     * Clears the session and the user but keeps the loaded comments.
     */
    fun signOut() {
        repository.signOut()
        signedIn.value = false
        user.value = null

    }
    /**
     * Must be called before anything reads shortId or hex. If comments are held, the list is
     * re-read from the repository on the UI thread and no request is made. Otherwise a load
     * starts, preceded by a commenter lookup when logged in without a currentUser.
     */
    fun setArgs(args: PropertyBag) {
        this.arguments = args
        loading.value = comments.value != null
        if (comments.value != null) {
            // Comments are already present, refresh them from the repository
            getWorkerThread().postToUi {
                comments.value = repository.comments
            }
            signedIn.value = repository.isLoggedIn()
        }
        else
        {
            if (state.value == RequestStatus.PROGRESS) {
                getWorkerThread().postToUi {
                    state.value = RequestStatus.PROGRESS
                }
            }
            if (repository.isLoggedIn() && repository.currentUser == null) {
                loadCommenterInfoAndComments()
            } else {
                requestComments()
            }
        }
    }

    fun notifyIndexCallback(i: Int) {
        onIndexCallback?.invoke(i)

    }


    fun runCancelSignInAction() {
        onCancelSignInAction?.invoke()
    }
  /**
   * Exception handler used by sendReply, which supplies CoroutineExceptionHandler.Key as the key.
   * It prints the trace, reports ERROR through onStateChanged and shows a localized error message.
   */
  class ErrorHandler(key: CoroutineExceptionHandler.Key, private val viewModel: CommentsViewModel) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      exception.printStackTrace()
      viewModel.onStateChanged?.invoke(RequestStatus.ERROR)
      val message = Strings.localize("Error")
      viewModel.messageListener?.invoke(MessageInfo(message, false))
    }
  }
    companion object
}
