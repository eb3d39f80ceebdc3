package app.comments.viewmodel

import app.comments.Commenter
import org.apache.commons.lang3.builder.HashCodeBuilder

class LogEntry {
    var pinned: Boolean = false

    var timestamp: Long = 0L
    var tag: String? = null

    var children: List<LogEntry> = emptyList()

    fun addChild(item: LogEntry) {
        val current = children
        // A growable list is appended in place, so any holder of that list sees the new child
        // too.
        if (current is ArrayList) {
            current.add(item)
        } else {
            // Read-only or fixed-size list: copy into a new mutable list with the item appended
            val list = ArrayList<LogEntry>(children.size + 1)
            list.addAll(children)
            list.add(item)
            children = list
        }
    }

    var title: String = ""
    var text: CharSequence = ""
    var replyCount: Int = 0
    var level: Int = 1
    var author: Commenter = Commenter("Vasja Pupkin")

    /**
     * Hashes only title, author and text, so entries differing in pinned, timestamp, tag, level or
     * replies hash equally.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(title)
            .append(author)
            .append(text)
            .build()
    }

    /**
     * Uses the stored replyCount, not the size of children, so the two can disagree.
     */
    fun hasReplies(): Boolean {
        return replyCount > 0
    }

    override fun toString(): String {
        return "lvl=" + level + ", msg=" + text
    }

    companion object
}
