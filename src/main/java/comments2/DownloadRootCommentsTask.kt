/*
 * Downloads one page of root comments for a landscape and turns the reply into a tree of log
 * entries. doInit checks the page and page size, then adds a JSON upload of a PageQuery as a child
 * of this CompositeTask. When the upload finishes, the handler parses the reply into commentTree.
 * If the reply lists any commenters, it adds a CommentTreeTask whose result is stored in
 * rootComments. CommentTreeTask reads the owner's commenter property while it runs.
 */
package comments2

import app.comments.Commenter
import app.comments.CommentsResponse
import app.comments.PageQuery
import app.comments.viewmodel.LogEntry
import app.commento.CommentoUrls
import app.core2.CrashReporter
import app.core2.DebugFlags
import app.core2.logDebug
import app.core2.writeLog
import app.util2.MiscHelper
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask

class DownloadRootCommentsTask(private val commenterToken: String, private val shortLandscapeId: String, private val page: Int, private val pageSize: Int) : CompositeTask() {
    /**
     * Holds the parsed reply whenever parsing succeeds, even when no tree is built from it.
     */
    var commentTree: CommentsResponse? = null
        private set
    var commenter: Commenter? = null
        private set
    /**
     * Null until a CommentTreeTask succeeds; it stays null on any failure and when the reply has
     * no commenters.
     */
    var rootComments: List<LogEntry>? = null
    /**
     * Sent as the sort field of every page request; nothing in this class changes it.
     */
    private var sortOrder: String = "newest"

    /**
     * Child task that builds the comment tree from a parsed response and the owner's current
     * commenter.
     */
    class CommentTreeTask(private val commentsResponse: CommentsResponse,  private val owner: DownloadRootCommentsTask) : ResultTask<List<LogEntry>>() {
        override lateinit var result: List<LogEntry>

        override fun doRun() {
            result = CommentsRepository.buildCommentTree(commentsResponse, owner.commenter)
        }
    }


    private fun buildCommentTree(commentsResponse: CommentsResponse) {
        logDebug("DownloadRootCommentsTask", "buildCommentTree: ...")
        val task = CommentTreeTask(commentsResponse, this)
        // Only a successful tree task assigns rootComments, so a failed build leaves it null.
        task.onFinishSignal.addListener {
            if (task.isSuccess) {
                logDebug("DownloadRootCommentsTask", "buildCommentTree: root comment count ${task.result.size}")
                rootComments = task.result
            }
        }
        add(task)
    }

    /**
     * Builds the page query from the constructor arguments and the fixed sort order, then adds the
     * upload as a child.
     */
    private fun downloadRootComments() {
        logDebug("DownloadRootCommentsTask", "downloadRootComments: ...")
        val request = PageQuery()
        request.commenterToken = commenterToken
        request.path = CommentoUrls.shared.landscapeUrl(shortLandscapeId)
        request.setPage(page)
        request.setPerPage(pageSize)
        request.setSort(sortOrder)
        // The page request is sent as a JSON body posted to the endpoint.
        // The yo.commentsServerUrl setting points the request at another host.
        val task = JsonUploadTask((System.getProperty("yo.commentsServerUrl") ?: "https://comments.example") + "/api/comment/rootlist", request.toJson())
        task.setHeaders(CommentoUrls.shared.originHeaders())
        // The reply is handled only after the upload finishes, which is how the tree step follows
        // the download.
        task.onFinishSignal.addListener { handleDownloadRootComments(task) }
        add(task)
    }


    private fun handleDownloadRootComments(t: JsonUploadTask) {
        logDebug("DownloadRootCommentsTask", "handleDownloadRootComments")
        val responseOk = t.isSuccess
        writeLog("DownloadRootCommentsTask", "handleDownloadCommenterInfoResult: $responseOk")
        // A failed upload returns here without calling errorFinish, and commentTree stays null.
        if (!responseOk) return

        val json = t.result
        // A reply that is null or not a JSON object ends the whole task with an error.
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting comments"))
            return
        }
        val tree = CommentsResponse.parser.parse(json)
        commentTree = tree
        // With no commenters, the method stops after storing commentTree, so no tree task is
        // added.
        if (tree.commenters.isEmpty()) {
            return
        }
        buildCommentTree(tree)
    }


    override fun doInit() {
        super.doInit()
        // The cache is flushed before every download starts.
        MiscHelper.flushCache()

        val lid = shortLandscapeId
        logDebug("DownloadRootCommentsTask", "doInit: lid=$lid")
        // In a non-debug build a negative page is only reported, and the request is still sent
        // with that value. For example, page = -1 produces a crash report, and -1 is then passed
        // to setPage.
        if (page < 0) {
            val message = "Negative page number - $page"
            // in debug builds a bad argument fails hard, otherwise it is only reported
            if (DebugFlags.isDebug) {
                // error() throws IllegalStateException, so a debug build stops here before any
                // download.
                error(message)
            }
            CrashReporter.report(IllegalArgumentException(message))
        }
        if (pageSize < 0) {
            val message = "Negative page size - $pageSize"
            if (DebugFlags.isDebug) {
                error(message)
            }
            CrashReporter.report(IllegalArgumentException(message))
        }
        downloadRootComments()
    }

}
