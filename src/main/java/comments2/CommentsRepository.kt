/*
 * Keeps an in-memory list of root comment entries for a landscape and runs the server calls that
 * read or change it: fetching pages and threads, posting, deleting, signing in and out, and
 * moderation actions. Login state lives in YoModel.settings under commenterToken,
 * commenterTokenGmt, commenter and customName, so it outlives this object, while comments, loaded,
 * currentUser and commentCounter are per-instance state that the methods share. Some operations
 * run as Task2 objects whose finish handlers update comments and commentCounter; others call the
 * lazily built web client directly after MiscHelper.checkNotWorkerThread. Because pageSize reads
 * loaded and the counter, its value changes once a first fetch has finished.
 */
package comments2

import app.comments.BaseRequest
import app.comments.BaseResponse
import app.comments.Commenter
import app.comments.CommenterDetails
import app.comments.CommenterHexRequest
import app.comments.CommentsResponse as CommentTree
import app.commento.CommentoUrls
import app.commento.CommentoWebClient
import app.comments.viewmodel.LogEntry
import app.core2.Config
import app.core2.CrashReporter
import app.core2.nowMillis
import app.core2.writeLog
import app.util2.MiscHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import logging.CommentsLogger
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel

class CommentsRepository {
    companion object {
        /**
         * Builds root entries from a server response with a fresh CommentTreeBuilder. Its
         * commenter is set to the given user before buildTree runs. The log lines record the input
         * comment count, the number of roots returned and the elapsed time. requestCommentTree
         * reaches it through Companion.
         */
        fun buildCommentTree(
            response: CommentTree, currentUser: Commenter?
        ): List<LogEntry> {
            val builder = CommentTreeBuilder()
            builder.commenter = currentUser

            writeLog("CommentsRepository", "buildCommentTreeFromResponse: ${response.comments.size} comments")
            val startMillis = nowMillis()
            val result = builder.buildTree(response.comments, response.commenters)
            writeLog("CommentsRepository", "buildCommentTreeFromResponse: ${result.size} root items")
            writeLog(
                "CommentsRepository",
                "buildCommentTreeFromResponse: finished after ${(nowMillis() - startMillis) / 1000f} ms"
            )

            return result
        }

        /**
         * A null token means no login has been stored. Callers then send the literal "anonymous",
         * return early, or, in postComment, fail in checkNotNull.
         */
        fun getCommenterToken(): String? {
            return YoModel.settings.getString("commenterToken")
        }
    }

    /**
     * loginTask and fetchTask hold the in-flight task so cancelRequests can cancel it, and each
     * finish handler resets its field to null. With Config.logEnabled, starting another login or
     * fetch while the field is set fails the check at the start of that method.
     */
    private var loginTask: Task2? = null
    private var fetchTask: Task2? = null
    var currentUser: Commenter? = null
    /**
     * When true, requestCommentTree builds placeholder entries instead of contacting the server.
     */
    private var demoMode: Boolean = false
    /**
     * Set by requestCommentTree, and by requestCommentsAsync once it receives both a tree and a
     * root list; pageSize reads it.
     */
    private var loaded: Boolean = false
    /**
     * Root-level entries. postComment inserts new roots at index 0 and requestCommentsPage appends
     * at the end, while requestCommentTree and requestCommentsAsync replace the whole list.
     */
    internal var comments = mutableListOf<LogEntry>()

    /**
     * Returns the current list object rather than a snapshot, so a kept reference sees later
     * appends until the list is replaced.
     */
    val commentItems: List<LogEntry>
        get() = comments

    /**
     * Holds the server's total comment count and the moderator flag. Each fetch overwrites count,
     * and a successful delete or root post adjusts it by one.
     */
    val commentCounter = CommentCounter()

    /**
     * The setter rejects null with checkNotNull, which throws IllegalStateException, so the stored
     * name cannot be cleared through this property.
     */
    var customName: String?
        get() {
            return YoModel.settings.getString("customName")
        }
        set(value) {
            checkNotNull(value)
            CommentsLogger.logComment("CommentsRepository", "setting customName $value")
            YoModel.settings.putString("customName", value)
        }

    // At most 50 items per page, fewer when the total count is smaller
    val pageSize get() = if (commentCounter.count == 0 && loaded) 0 else if (loaded) 50.coerceAtMost(commentCounter.count) else 50

    /**
     * The client is created on the first use of api, so task-based fetches, login and sign-out
     * never construct it.
     */
    private val lazyApi = lazy { CommentoWebClient() }

    private val api by lazyApi

    /**
     * Returns null when no token is stored. With a token, a commenter JSON already cached in
     * settings wins and no request is made. Otherwise the blocking api.self call runs, and a
     * returned commenter goes into both currentUser and settings, so the next call uses the cache.
     * If self yields nothing, the previous currentUser is returned unchanged.
     */
    fun getCurrentCommenter(): Commenter? {
        MiscHelper.checkNotWorkerThread()
        val token = getCommenterToken() ?: return null
        val commenterJson = YoModel.settings.getString("commenter")
        if (commenterJson != null) {
            val json = JsonHelper.parseElement(commenterJson)
            currentUser = Commenter.parser.parse(json)
            return currentUser
        }
        val selfResult = api.self(token)
        val self = selfResult?.commenter
        if (self != null) {
            currentUser = self
            // Copying into a local allows the smart cast to non-null that the mutable property
            // cannot get.
            val cu = currentUser
            if (cu != null) {
                YoModel.settings.putString("commenter", cu.toJsonString())
            }
        }
        return currentUser
    }

    // Placeholder root comment used in demo mode
    private fun createParentComment(): LogEntry {
        val result = LogEntry()
        // Lookups and removal match entries by title, so placeholder titles must differ ("parent
        // 1" versus "child i").
        result.timestamp = System.currentTimeMillis()
        result.title = "parent 1"
        result.author = Commenter("Author ${result.title}")
        result.replyCount = 1
        result.text = "Message from ${result.author}"
        return result
    }

    // Attaches placeholder replies to the given parent in demo mode
    private fun createReplies(parent: LogEntry): List<LogEntry> {
        val result = mutableListOf<LogEntry>()
        result.add(parent)
        // The loop makes pageSize - 2 replies. With pageSize 50, replyCount is 49, giving children
        // 1 to 48. With pageSize 2 or less, none are made. The returned list holds only the
        // parent, and the replies are reached through its children.
        val replyCount = pageSize - 1
        for (i in 1 until replyCount) {
            val comment = LogEntry()
            comment.timestamp = System.currentTimeMillis()
            comment.title = "child $i"
            comment.level = parent.level + 1
            comment.tag = parent.title
            comment.author = Commenter("Author ${comment.title}")
            comment.replyCount = 1
            comment.text = "Reply message $i"
            parent.addChild(comment)
        }
        return result
    }

    /**
     * Searches depth-first below parentLogEntry, and the starting entry itself is not compared,
     * which is why deleteComment checks roots first. On a match the parent's children are replaced
     * by a copy without the entry rather than edited in place. Returning straight after that keeps
     * the loop from going on over the old list.
     */
    private fun removeCommentRecursive(parentLogEntry: LogEntry, hex: String): Boolean {
        for (entry in parentLogEntry.children) {
            if (entry.title == hex) {
                val list = ArrayList(parentLogEntry.children)
                list.remove(entry)
                parentLogEntry.children = list
                return true
            }
            if (entry.children.isNotEmpty()) {
                if (removeCommentRecursive(entry, hex)) return true
            }
        }
        return false
    }

    /**
     * Checks each root and then its whole subtree before the next root, returning the first title
     * match in that order, or null.
     */
    private fun findComment(hex: String): LogEntry? {
        for (entry in comments) {
            if (hex == entry.title) {
                return entry
            }
            val childEntry = findCommentIn(entry, hex)
            if (childEntry != null) return childEntry
        }
        return null
    }

    /**
     * Uses the same depth-first order as removeCommentRecursive but only reads.
     */
    private fun findCommentIn(parentEntry: LogEntry, hex: String): LogEntry? {
        for (entry in parentEntry.children) {
            if (entry.title == hex) {
                return entry
            }
            if (entry.children.isNotEmpty()) {
                val childEntry = findCommentIn(entry, hex)
                if (childEntry != null) return childEntry
            }
        }
        return null
    }

    /**
     * Appends the next page of roots to comments rather than replacing them, and returns the
     * started task for the caller to observe. A failed task, or a missing tree or root list,
     * leaves comments and the counter untouched. fetchTask is cleared in every case.
     */
    fun requestCommentsPage(shortLandscapeId: String): DownloadRootCommentsTask {
        MiscHelper.flushCache()
        // With logging disabled, no error is raised; a second fetch overwrites fetchTask, and only
        // the newer task can then be cancelled.
        check(!(Config.logEnabled && fetchTask != null))
        val size = pageSize.takeIf { it > 0 } ?: 50
        // Page number is 1-based and assumes every earlier page was full: with 100 cached roots
        // and size 50 this asks for page 3. A size of 0 (loaded with no comments) falls back to
        // the full page size of 50.
        val page = comments.size / size + 1
        CommentsLogger.logComment(
            "CommentsRepository",
            "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$page, size=$size"
        )
        val token = getCommenterToken() ?: "anonymous"
        val task = DownloadRootCommentsTask(token, shortLandscapeId, page, size)
        task.onFinishSignal.add {
            fetchTask = null
            if (!task.isSuccess()) return@add
            val commentTree = task.commentTree ?: return@add
            val rootComments = task.rootComments ?: return@add
            commentCounter.count = commentTree.totalComments
            // Guards against the same page being appended twice by comparing the last cached root
            // with the last fetched one.
            check(comments.isEmpty() || comments.last() != rootComments.lastOrNull())
            comments.addAll(rootComments)
            CommentsLogger.logComment(
                "CommentsRepository",
                "requestCommentsWithPaging: total cached items count=${comments.size}" + " of ${commentCounter.count}"
            )
        }
        fetchTask = task
        task.start()
        return task
    }

    /**
     * Blocking fetch of the replies under parentItem, addressed by its title under the "/l/" path.
     * Returns null when the server returns nothing. The builder must return exactly one entry.
     * That entry's children replace parentItem's, so the instance already cached in comments gains
     * the replies while the caller receives the rebuilt entry.
     */
    fun requestSubTree(landscapeId: String, parentItem: LogEntry): List<LogEntry>? {
        CommentsLogger.logComment(
            "CommentsRepository",
            "requestSubTree: landscape=$landscapeId, parent=${parentItem.title}"
        )
        MiscHelper.checkNotWorkerThread()
        val commentTree =
            api.subTreeCommentList(getCommenterToken() ?: "anonymous", "/l/${landscapeId}", parentItem.title) ?: return null
        val builder = CommentTreeBuilder()
        builder.commenter = currentUser
        val result = builder.buildReplies(parentItem, commentTree.comments, commentTree.commenters)
        check(result.size == 1)
        parentItem.children = result.last().children
        return result
    }

    /**
     * On success the token, the login time and the commenter JSON are stored, so
     * getCommenterToken, isLoggedIn and getCurrentCommenter see the new login. Until the task
     * finishes, or if it fails, earlier stored values stay in place.
     */
    fun loginWithToken(accessToken: String): Task2 {
        check(!(Config.logEnabled && loginTask != null))
        val task = SignWithGoogleTokenTask(accessToken)
        task.onFinishSignal.add {
            loginTask = null
            if (task.isSuccess()) {
                this.currentUser = task.commenter
                YoModel.settings.putString("commenterToken", task.commenterToken)
                YoModel.settings.putLong("commenterTokenGmt", nowMillis())
                YoModel.settings.putString("commenter", task.commenter.toJsonString())
            }
        }
        loginTask = task
        task.start()
        return task
    }

    /**
     * Same flow as loginWithToken but with a Huawei ID token. Both share loginTask, so with
     * logging enabled either one fails its check while the other is pending.
     */
    fun loginWithHuaweiToken(huaweiIdToken: String): Task2 {
        check(!(Config.logEnabled && loginTask != null))
        val signInTask = SignInWithHuaweiTokenTask(huaweiIdToken)
        signInTask.onFinishSignal.add {
            loginTask = null
            if (signInTask.isSuccess()) {
                this.currentUser = signInTask.commenter
                YoModel.settings.putString("commenterToken", signInTask.commenterToken)
                YoModel.settings.putLong("commenterTokenGmt", nowMillis())
                YoModel.settings.putString("commenter", signInTask.commenter.toJsonString())
            }
        }
        loginTask = signInTask
        signInTask.start()
        return signInTask
    }

    /**
     * Removes the three login keys and clears the moderator flag. customName and the cached
     * comments are left as they are.
     */
    fun signOut() {
        CommentsLogger.logComment("CommentsRepository", "signOut")
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenterTokenGmt")
        YoModel.settings.remove("commenter")
        commentCounter.isModerator = false
    }

    /**
     * Only the token's presence counts. postComment deletes the token when the server reports
     * failure, which also makes this return false.
     */
    fun isLoggedIn(): Boolean {
        return YoModel.settings.getString("commenterToken") != null
    }

    /**
     * Requests page 1 with size 1 only to read isModerator; comments and the count are untouched.
     * The task is not kept in fetchTask, so cancelRequests does not cancel it and it does not trip
     * the overlap check.
     */
    fun requestModeratorStatus(shortLandscapeId: String): Task2 {
        MiscHelper.flushCache()
        val task =
            DownloadRootCommentsTask(getCommenterToken() ?: "anonymous", shortLandscapeId, 1, 1)
        task.onFinishSignal.add {
            if (!task.isSuccess()) return@add
            if (task.commentTree == null) return@add
            // The property read from another object cannot be smart-cast after the null test,
            // hence checkNotNull.
            val isModerator = checkNotNull(task.commentTree).isModerator
            if (isModerator != commentCounter.isModerator) {
                CommentsLogger.logComment("CommentsRepository", "updateModeratorStatus: isModerator=$isModerator")
                commentCounter.isModerator = isModerator
            }
        }
        task.start()
        return task
    }

    /**
     * customName is saved locally only when the result is a JsonObject whose parsed success flag
     * is true. A non-object result counts as failure without a crash report. A failure that
     * carries a message is recorded through CrashReporter.
     */
    fun updateProfileName(name: String): Task2 {
        writeLog("CommentsRepository", "updateProfileName: $name")
        MiscHelper.flushCache()
        val commenterDetails = CommenterDetails()
        commenterDetails.commenterToken = getCommenterToken() ?: "anonymous"
        commenterDetails.name = name
        val json = commenterDetails.toJson()
        val task = JsonUploadTask("https://commento.example/api/commenter/update-name", json)
        task.setHeaders(CommentoUrls.shared.originHeaders())
        task.onFinishSignal.add {
            val jsonResult = task.result
            var success = false
            if (jsonResult is JsonObject) {
                val result = BaseResponse.parser.parse(jsonResult)
                if (!result.success && result.message != null) {
                    CrashReporter.recordException(Error("Error updating name: ${result.message}"))
                }
                success = result.success
            }
            CommentsLogger.logComment("CommentsRepository", "updateProfileName: success=$success")
            if (success) {
                customName = name
            }
        }
        task.start()
        return task
    }

    /**
     * No finish handler is attached; the caller inspects the returned task. The base URL comes
     * from the yo.commentsServerUrl system property, with a default host otherwise. A null token
     * is passed into the request unchanged.
     */
    fun banCommenter(commenterHex: String): Task2 {
        val request: BaseRequest = CommenterHexRequest(getCommenterToken(), commenterHex)
        val task: Task2 = JsonUploadTask((System.getProperty("yo.commentsServerUrl") ?: "https://commento.example") + "/api/commenter/ban", request.toJson())
        task.start()
        return task
    }

    /**
     * Blocking call that returns false when there is no token, no response, or an unsuccessful
     * status.
     */
    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        CommentsLogger.logComment("CommentsRepository", "blockCommenter: comment=$commentHex")
        MiscHelper.checkNotWorkerThread()
        val token = getCommenterToken() ?: return false
        val status = api.blockCommenter(token, commenterHex, commentHex)
        return status?.isSuccess() ?: false
    }

    /**
     * Only the network call moves to Dispatchers.IO, and a missing token yields a null result and
     * false. Local removal runs whatever the server says: roots are matched by title first, then
     * each subtree, stopping at the first removal. The count drops by one only on success,
     * including for nested replies.
     */
    suspend fun deleteComment(hex: String): Boolean {
        CommentsLogger.logComment("CommentsRepository", "deleteComment: $hex")
        MiscHelper.flushCache()
        val result = withContext(Dispatchers.IO) {
            val token = getCommenterToken() ?: return@withContext null
            api.deleteComment(token, hex)
        }

        // Breaking right after comments.remove keeps the loop from advancing an iterator over a
        // list that was just modified.
        for (entry in comments) {
            if (entry.title == hex) {
                comments.remove(entry)
                break
            }
            if (removeCommentRecursive(entry, hex)) break
        }
        val success = result != null && result.success
        // Reports only failures the server answered, and only with crash reporting on and debug
        // mode off.
        if (!success && result != null && Config.crashReportingEnabled && !Config.debugMode) {
            val crashReporter = CrashReporter
            crashReporter.setString("message", result.message)
            crashReporter.setString("hex", hex)
            crashReporter.recordException(RuntimeException("Error deleting comment"))
        }
        if (success) {
            commentCounter.count = commentCounter.count - 1
        }
        return success
    }

    /**
     * Clearing the fields lets a new login or fetch start without tripping the overlap checks.
     * Tasks from requestModeratorStatus, updateProfileName and banCommenter are not tracked here.
     */
    fun cancelRequests() {
        loginTask?.let {
            it.cancel()
            loginTask = null
        }
        fetchTask?.let {
            it.cancel()
            fetchTask = null
        }
    }

    /**
     * Blocking. A null parentHex is sent as "root". Both a stored token and currentUser are
     * required, and checkNotNull throws IllegalStateException otherwise. An unsuccessful response
     * deletes the saved token, so isLoggedIn turns false. The new entry is pinned when the user is
     * a moderator.
     */
    fun postComment(landscapeId: String, text: String, parentHex: String? = null): LogEntry? {
        CommentsLogger.logComment("CommentsRepository", "postComment: $landscapeId")
        MiscHelper.checkNotWorkerThread()
        val parent = parentHex ?: "root"
        val token = checkNotNull(getCommenterToken())
        val result = api.postComment(token, "/l/" + landscapeId, text, parent) ?: return null
        if (!result.success) {
            CommentsLogger.logComment("CommentsRepository", "postComment: removing saved token")
            YoModel.settings.remove("commenterToken")
            return null
        }
        val cu = checkNotNull(currentUser)
        val builder = CommentTreeBuilder().apply {
            commenter = cu
        }
        val entry = builder.fromResponse(cu, result)
        entry.pinned = commentCounter.isModerator
        CommentsLogger.logComment("CommentsRepository", "postComment: added comment ${result.commentHex}")
        // A reply is attached to its cached parent, which must exist or checkNotNull throws, and
        // the count is left alone. Only a root post raises the count and goes to the front of the
        // list.
        if (parentHex != null) {
            val parentEntry = checkNotNull(findComment(parentHex))
            parentEntry.addChild(entry)
            return entry
        }
        commentCounter.count = commentCounter.count + 1
        comments.add(0, entry)
        return entry
    }

    /**
     * Loads the thread that contains commentHex. requestContext reports rootParentHex, and "root"
     * means commentHex is itself a root. For example, a reply whose context reports "abc" fetches
     * the subtree of "abc". The result replaces comments and sets loaded. The moderator flag is
     * updated only when currentUser is set.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): List<LogEntry>? {
        CommentsLogger.logComment("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        MiscHelper.checkNotWorkerThread()
        val result: List<LogEntry>
        if (demoMode) {
            val parent = createParentComment()
            commentCounter.count = pageSize
            result = createReplies(parent)
        } else {
            val commentContext = api.requestContext(commentHex) ?: return null
            val reply = commentContext.rootParentHex
            val rootParentHex = if ("root" == reply) commentHex else reply
            val token = getCommenterToken() ?: "anonymous"
            val commentTree = api.subTreeCommentList(token, "/l/" + landscapeId, rootParentHex) ?: return null
            if (currentUser != null) {
                commentCounter.isModerator = commentTree.isModerator
            }
            commentCounter.count = commentTree.totalComments
            result = Companion.buildCommentTree(commentTree, currentUser)
        }
        comments = ArrayList(result)
        loaded = true
        return comments
    }

    /**
     * Fetches page 1 with the current pageSize, which is 50 before loaded is set, and replaces
     * comments so a later requestCommentsPage continues after it. The handler does not test
     * isSuccess; it needs both a tree and a root list.
     */
    fun requestCommentsAsync(showLandscapeId: String): Task2 {
        check(!(Config.logEnabled && fetchTask != null))
        val token = getCommenterToken() ?: "anonymous"
        val rootCommentsTask = DownloadRootCommentsTask(token, showLandscapeId, 1, pageSize)
        rootCommentsTask.onFinishSignal.add {
            fetchTask = null
            if (rootCommentsTask.commentTree == null || rootCommentsTask.rootComments == null) return@add
            val commentTree = checkNotNull(rootCommentsTask.commentTree)
            if (currentUser != null) {
                if (commentCounter.isModerator != commentTree.isModerator) {
                    commentCounter.isModerator = commentTree.isModerator
                    CommentsLogger.logComment("CommentsRepository", "requestCommentsAsync: isModerator=${commentTree.isModerator}")
                }
            }
            commentCounter.count = commentTree.totalComments
            val rootComments = checkNotNull(rootCommentsTask.rootComments)
            comments = ArrayList(rootComments)
            loaded = true
        }
        fetchTask = rootCommentsTask
        rootCommentsTask.start()
        return rootCommentsTask
    }
}
