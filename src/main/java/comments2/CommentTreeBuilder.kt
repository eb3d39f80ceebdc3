/*
 * Turns flat lists of comments, each pointing at its parent by hex id, into trees of LogEntry
 * objects. buildTree and buildReplies make one pass over the list. They keep every entry by id in
 * map and each parent's reply list in repliesMap. A parent's children field is set to that same
 * list object, so replies that come later in the list still show up under it. fromResponse instead
 * wraps a single freshly posted comment.
 */
package comments2

import androidx.core.text.HtmlCompat
import app.comments.Comment
import app.comments.Commenter
import app.comments.StateResponse
import app.comments.viewmodel.LogEntry
import app.core2.nowMillis
import app.time.DateTimeUtil
import logging.CommentsLogger
import text.StringUtils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class CommentTreeBuilder() {

    var commenter: Commenter? = null

    /**
     * Returns only the top-level entries, in list order: roots, plus the comment whose id equals
     * collapsedRootId. All other comments hang below them through children. A missing commenter
     * for any comment aborts the whole build with IllegalStateException.
     */
    fun buildTree(
        list: List<Comment>,
        commenterMap: Map<String, Commenter>,
        collapsedRootId: String? = null
    ): List<LogEntry> {
        val roots = ArrayList<LogEntry>()
        val map = HashMap<String, LogEntry>()
        val repliesMap = HashMap<String, ArrayList<LogEntry>>()

        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        for (comment in list) {
            val commenter = commenterMap[comment.commenterHex]
                ?: throw IllegalStateException("Commenter NOT found")

            val entry = LogEntry().apply {
                author = commenter
                text = comment.markdown
                title = comment.commentHex
                replyCount = comment.repliesCount
                pinned = commenter.isModerator
            }

            // Markdown wins; the HTML is flattened to plain text only when the markdown is empty.
            if (entry.text.isEmpty() && comment.html.isNotEmpty()) {
                val spanned = HtmlCompat.fromHtml(comment.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                entry.text = StringUtils.toPlainString(spanned)
            }

            map[comment.commentHex] = entry

            if (comment.isRoot() || (collapsedRootId != null && comment.commentHex == collapsedRootId)) {

                if (comment.creationDate.isNotEmpty()) {
                    // Parsing with a ParsePosition returns null on bad input instead of throwing,
                    // so an unparsable date falls back to the current time. Only top-level entries
                    // get a timestamp.
                    val date = formatter.parse(comment.creationDate, ParsePosition(0)) ?: Date(nowMillis())
                    entry.timestamp = date.time
                }

                // Replies listed before this comment were already gathered under its id; adopting
                // that list links them.
                repliesMap[comment.commentHex]?.also {
                    entry.children = it
                }
                roots.add(entry)
            } else {
                entry.tag = comment.parentHex

                var array = repliesMap[comment.parentHex]
                if (array == null) {
                    array = ArrayList()
                }

                // A level is set only if the parent appeared earlier in the list. With [A root, B
                // under A, C under B], B gets A.level + 1 and C one more. Reversed as [C, B, A],
                // the children still link, but every level keeps its default.
                val parentEntry = map[comment.parentHex]
                if (parentEntry != null) {
                    entry.level = parentEntry.level + 1

                    if (entry.level <= MAX_DEPTH) {
                        parentEntry.children = array
                    }
                }

                // Deeper entries are logged and left out but stay in map, so their replies also
                // exceed the limit.
                if (entry.level <= MAX_DEPTH) {
                    array.add(entry)
                    repliesMap[comment.parentHex] = array
                    repliesMap[entry.title]?.also {
                        entry.children = it
                    }
                } else {
                    CommentsLogger.logComment("CommentTreeBuilder", "build: filtering out $entry")
                }
            }
        }

        return roots
    }

    /**
     * The text is the plain form of the returned HTML, or empty. The timestamp is the current
     * time, not a server date.
     */
    fun fromResponse(commenter: Commenter, response: StateResponse): LogEntry {
        val entry = LogEntry().apply {
            author = commenter
            title = response.commentHex
            text = ""
        }

        if (response.html.isNotEmpty()) {
            val spanned = HtmlCompat.fromHtml(response.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            entry.text = StringUtils.toPlainString(spanned)
        }

        entry.timestamp = DateTimeUtil.now()

        return entry
    }

    /**
     * The comment whose id equals parent.title becomes the root and copies the parent's level and
     * tag. The rest nest by parentHex with no depth limit.
     */
    fun buildReplies(
        parent: LogEntry,
        list: List<Comment>,
        commenterMap: Map<String, Commenter>
    ): List<LogEntry> {
        val roots = ArrayList<LogEntry>()
        val map = HashMap<String, LogEntry>()
        val repliesMap = HashMap<String, ArrayList<LogEntry>>()

        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        for (comment in list) {
            val commenter = commenterMap[comment.commenterHex]
                ?: throw IllegalStateException("Commenter NOT found")

            val entry = LogEntry().apply {
                author = commenter
                text = comment.markdown
                title = comment.commentHex
                replyCount = comment.repliesCount
                pinned = commenter.isModerator
            }

            if (entry.text.isEmpty() && comment.html.isNotEmpty()) {
                val spanned = HtmlCompat.fromHtml(comment.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                entry.text = StringUtils.toPlainString(spanned)
            }

            map[comment.commentHex] = entry

            if (comment.commentHex == parent.title) {
                entry.level = parent.level
                entry.tag = parent.tag

                if (comment.creationDate.isNotEmpty()) {
                    val date = formatter.parse(comment.creationDate, ParsePosition(0))

                    // Unlike buildTree, an unparsable date yields 0 here.
                    entry.timestamp = date?.time ?: 0L
                }

                repliesMap[comment.commentHex]?.also {
                    entry.children = it
                }
                roots.add(entry)
            } else {
                entry.tag = comment.parentHex

                var array = repliesMap[comment.parentHex]
                if (array == null) {
                    array = ArrayList()
                }

                val parentEntry = map[comment.parentHex]
                if (parentEntry != null) {
                    entry.level = parentEntry.level + 1
                    parentEntry.children = array
                }

                array.add(entry)
                repliesMap[comment.parentHex] = array
                repliesMap[entry.title]?.also {
                    entry.children = it
                }
            }
        }
        return roots
    }

    companion object {

        /**
         * With this limit, the depth checks in buildTree admit any level an Int can hold.
         */
        private const val MAX_DEPTH = Int.MAX_VALUE

    }
}
